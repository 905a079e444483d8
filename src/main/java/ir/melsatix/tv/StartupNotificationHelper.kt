/*
 * Posts one high-importance notice that opens the app when tapped, and logs failures rather than
 * throwing them. show checks the notification permission and creates the channel on API 26 and up.
 * It then builds the tap intent and posts under a fixed id. cancel removes the notice with that
 * same id.
 */
package ir.melsatix.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

internal object StartupNotificationHelper {
    private const val TAG = "MelsaTixStartupNotice"
    private const val CHANNEL_ID = "melsatix_startup"
    private const val NOTIFICATION_ID = 9101
    private const val REQUEST_CODE = 9102

    /**
     * On API 33 and up, without POST_NOTIFICATIONS the notice would not appear, so show logs the
     * reason and returns early.
     */
    fun show(context: Context, reason: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "Startup notification unavailable: permission denied reason=$reason")
            return
        }

        try {
            // A null NotificationManager returns here without posting or logging anything.
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This runs on every show, and re-creating a channel with the same id keeps the
                // importance the user set.
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "اجرای خودکار MelsaTix", NotificationManager.IMPORTANCE_HIGH)
                        .apply { description = "اجرای MelsaTix پس از روشن‌شدن یا به‌روزرسانی" }
                )
            }
            // Falls back to an explicit MainActivity intent when the package has no launch entry.
            // NEW_TASK is needed because the context may not be an activity, and CLEAR_TOP with
            // SINGLE_TOP reuses an existing instance.
            val launchIntent = (context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(context, MainActivity::class.java)).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            // FLAG_IMMUTABLE is mandatory for PendingIntents from API 31. FLAG_UPDATE_CURRENT
            // keeps a single PendingIntent for REQUEST_CODE and refreshes it on each show.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getActivity(
                context,
                REQUEST_CODE,
                launchIntent,
                flags
            )
            val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            })
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("MelsaTix آماده اجراست")
                .setContentText("برای بازکردن برنامه انتخاب کنید")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build()
            // The fixed id makes a repeated show replace the earlier notice instead of adding
            // another one.
            manager.notify(NOTIFICATION_ID, notification)
            Log.i(TAG, "Startup fallback notification posted reason=$reason")
        } catch (error: Exception) {
            Log.e(TAG, "Could not post startup fallback notification", error)
        }
    }

    fun cancel(context: Context) {
        try {
            // When no notice is showing this has no effect, and errors are only logged.
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        } catch (error: Exception) {
            Log.w(TAG, "Could not cancel startup notification", error)
        }
    }
}
