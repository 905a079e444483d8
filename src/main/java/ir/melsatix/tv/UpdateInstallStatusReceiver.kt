/*
 * Handles PackageInstaller status broadcasts for an app update and routes each outcome. A
 * pending-user-action status carries the system confirmation intent, which is either started
 * directly or handed to UpdateConfirmationNotificationHelper as a notification. Success and
 * failure both clear that notification. On success the receiver also posts a startup notification,
 * relaunches through BackgroundActivityLauncher while keeping the broadcast open with goAsync, and
 * schedules autostart.
 */
package ir.melsatix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

class UpdateInstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != ACTION_INSTALL_STATUS) return

        // A missing status extra counts as STATUS_FAILURE and ends in the failure branch; a
        // missing session ID reads as -1.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val sessionId = intent.getIntExtra(EXTRA_SESSION_ID, -1)
        val statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmationIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirmationIntent != null) {
                    confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        // On API 35 and later, when MainActivity is not visible, the intent goes
                        // to a notification; otherwise the activity is started directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && !MainActivity.isVisibleToUser()) {
                            UpdateConfirmationNotificationHelper.show(context, confirmationIntent, sessionId)
                            Log.i(TAG, "Install confirmation deferred to notification sessionId=$sessionId")
                        } else {
                            context.startActivity(confirmationIntent)
                            Log.i(TAG, "Install confirmation opened sessionId=$sessionId")
                        }
                    } catch (error: Exception) {
                        // If starting the activity throws, the notification is the fallback, so
                        // the user can still reach the confirmation screen.
                        Log.e(TAG, "Install confirmation failed sessionId=$sessionId message=$statusMessage", error)
                        UpdateConfirmationNotificationHelper.show(context, confirmationIntent, sessionId)
                    }
                } else {
                    Log.e(TAG, "Install confirmation intent missing sessionId=$sessionId message=$statusMessage")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                UpdateConfirmationNotificationHelper.cancel(context)
                Log.i(TAG, "App update installed sessionId=$sessionId")
                StartupNotificationHelper.show(context, "package_installer_success")
                // goAsync keeps the broadcast alive after onReceive returns; the launcher's
                // completion callback calls finish on it.
                val pendingResult = goAsync()
                BackgroundActivityLauncher.launch(context, "package_installer_success", pendingResult::finish)
                BootAutostartScheduler.schedule(context, "package_installer_success")
            }
            else -> {
                // Any status other than pending user action or success clears the confirmation
                // notification and logs the status code.
                UpdateConfirmationNotificationHelper.cancel(context)
                Log.e(TAG, "App update failed status=$status sessionId=$sessionId message=$statusMessage")
            }
        }
    }

    companion object {
        /**
         * The action the install session's status intent must carry; onReceive drops anything
         * else.
         */
        const val ACTION_INSTALL_STATUS = "ir.melsatix.tv.action.UPDATE_INSTALL_STATUS"
        const val EXTRA_SESSION_ID = "melsatix.update_install_session_id"
        private const val TAG = "MelsaTixInstaller"
    }
}
