/*
 * Schedules one launch of MainActivity five seconds ahead through AlarmManager and tags it with
 * the given reason. The request code is fixed and FLAG_UPDATE_CURRENT is set, so a later call
 * yields the same PendingIntent with fresh extras, and the alarm replaces the earlier one instead
 * of adding a second. Failures are only logged.
 */
package ir.melsatix.tv

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

/** Schedules one delayed launch of MainActivity; a new schedule replaces the earlier one. */
internal object BootAutostartScheduler {
    private const val TAG = "MelsaTixAutostart"
    private const val REQUEST_CODE = 9301
    private const val DELAY_MS = 5_000L

    fun schedule(context: Context, reason: String) {
        try {
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("autostartReason", reason)
            val pendingIntent = PendingIntent.getActivity(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Without an AlarmManager the method returns quietly: nothing is scheduled and nothing
            // is logged.
            val alarms = context.getSystemService(AlarmManager::class.java) ?: return
            // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and can wake the device;
            // a call at elapsed 120000 ms fires at 125000 ms.
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + DELAY_MS, pendingIntent)
            Log.i(TAG, "Autostart scheduled reason=$reason")
        } catch (error: Exception) {
            Log.e(TAG, "Could not schedule autostart reason=$reason", error)
        }
    }
}
