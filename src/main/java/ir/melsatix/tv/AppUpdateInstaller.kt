package ir.melsatix.tv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.concurrent.thread

/**
 * Installs a downloaded APK through a PackageInstaller session. The system reports the outcome to
 * UpdateInstallStatusReceiver.
 */
internal class AppUpdateInstaller(private val context: Context) : MethodChannel.MethodCallHandler {
    private val main = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "installUpdate") return result.notImplemented()
        val apk = File(call.argument<String>("apkPath").orEmpty())
        if (!apk.isFile) return result.error("APK_NOT_FOUND", apk.path, null)
        // Copying the APK into the session is file work, kept off the main thread.
        thread(name = "melsatix-update") {
            try {
                val sessionId = install(apk)
                main.post { result.success(sessionId) }
            } catch (error: Exception) {
                main.post { result.error("INSTALL_FAILED", error.javaClass.simpleName, error.message) }
            }
        }
    }

    /** Writes the APK into a new session and commits it; returns the session id. */
    private fun install(apk: File): Int {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(apk.length())
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        apk.inputStream().use { input ->
            session.openWrite("update.apk", 0, apk.length()).use { input.copyTo(it) }
        }
        val status = Intent(context, UpdateInstallStatusReceiver::class.java)
            .setAction(UpdateInstallStatusReceiver.ACTION_INSTALL_STATUS)
            .putExtra(UpdateInstallStatusReceiver.EXTRA_SESSION_ID, sessionId)
        // Mutable, as the installer fills in the status extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        session.commit(PendingIntent.getBroadcast(context, sessionId, status, flags).intentSender)
        session.close()
        return sessionId
    }
}
