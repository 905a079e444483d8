package ir.melsatix.tv

import android.content.Context
import android.content.Intent
import android.util.Log

/** Starts the app's launch activity as a new task from a non-activity context. */
internal object BackgroundActivityLauncher {
    private const val TAG = "MelsaTixLauncher"

    /** Logs a failed start; onFinished is always called. */
    fun launch(context: Context, reason: String, onFinished: () -> Unit) {
        try {
            val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(context, MainActivity::class.java))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Log.i(TAG, "Launched app reason=$reason")
        } catch (error: Exception) {
            Log.e(TAG, "Could not launch app reason=$reason", error)
        } finally {
            onFinished()
        }
    }
}
