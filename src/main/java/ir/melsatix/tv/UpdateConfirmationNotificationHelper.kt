/*
 * Posts and clears one high-importance notification that holds the package installer's
 * confirmation intent, for when that intent is not started directly. show creates the channel on
 * API 26+, wraps the intent in an immutable PendingIntent and posts it under the fixed
 * NOTIFICATION_ID, so a newer request replaces an older one. cancel removes that same ID. Both
 * methods log failures and return instead of throwing.
 */
package ir.melsatix.tv

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

object UpdateConfirmationNotificationHelper {
    private const val CHANNEL_ID = "melsatix_update_confirmation"
    /**
     * Fixed ID shared by show and cancel; show also uses it as the PendingIntent request code when
     * the session ID is negative.
     */
    private const val NOTIFICATION_ID = 9201
    private const val TAG = "MelsaTixInstaller"

    fun show(context: Context, confirmationIntent: Intent, sessionId: Int) {
        // From API 33, posting needs the POST_NOTIFICATIONS grant, so without it the method logs
        // and returns and nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "Update confirmation notification denied sessionId=$sessionId")
            return
        }

        try {
            val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "تأیید به‌روزرسانی MelsaTix",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "درخواست تأیید نصب نسخه جدید MelsaTix"
                }
                // Creating a channel whose ID already exists is allowed and keeps any settings the
                // user changed, so this can run on every call.
                notificationManager.createNotificationChannel(channel)
            }

            confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The request code is the session ID when it is zero or more (57 stays 57), while the
            // receiver's -1 default falls back to 9201. FLAG_UPDATE_CURRENT replaces the extras of
            // a matching PendingIntent, and FLAG_IMMUTABLE keeps the wrapped intent from being
            // changed.
            val contentIntent = PendingIntent.getActivity(
                context,
                sessionId.takeIf { it >= 0 } ?: NOTIFICATION_ID,
                confirmationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }
            // Auto-cancel removes the notification once it is tapped, so cancel matters only when
            // the install ends without a tap.
            val notification = builder
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("نسخه جدید MelsaTix آماده نصب است")
                .setContentText("برای ادامه و تأیید نصب انتخاب کنید")
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                .setCategory(Notification.CATEGORY_SYSTEM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build()
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (error: Exception) {
            Log.e(TAG, "Could not post update confirmation notification", error)
        }
    }

    fun cancel(context: Context) {
        try {
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        } catch (error: Exception) {
            Log.w(TAG, "Could not cancel update confirmation notification", error)
        }
    }
}
