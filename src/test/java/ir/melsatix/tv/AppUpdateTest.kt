/*
 * Robolectric tests for the update flow. installUpdate is called over the app_update channel, then
 * installer status results are fed in through a Host that drives the activity. The tests check the
 * bytes written into the installer session, the broadcast the session's status sender delivers,
 * which notification ids are active, the activities started and the alarms scheduled.
 */
package ir.melsatix.tv

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import ir.melsatix.tv.host.Host
import ir.melsatix.tv.host.HostInstallerSession
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The file exists so installUpdate passes its isFile check. Its bytes only need to come back
     * unchanged from the session.
     */
    private val apk = File(app.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(80, 75, 3, 4, 42)) }
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.id }
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * Returns the session id that installUpdate replies with.
     */
    private fun install(host: Host) = host.call("melsatix/app_update", "installUpdate", mapOf("apkPath" to apk.path)).value as Int

    /**
     * Sends the host an installResult action with the given status.
     */
    private fun result(host: Host, status: String) = host.act("installResult", JSONObject().put("status", status))

    @Test
    fun installUpdateCommitsTheApkInASessionForTheReceiver() {
        val host = Host()
        val id = install(host)
        // The shadow session records the bytes written and the IntentSender passed to commit.
        val session = Shadow.extract<HostInstallerSession>(app.packageManager.packageInstaller.openSession(id))
        assertArrayEquals(apk.readBytes(), session.written.toByteArray())
        // Firing the sender with status 7 checks that the broadcast reaches the receiver with its
        // action and the session id set in install, and that the installer's status is filled into
        // the mutable PendingIntent.
        session.statusReceiver!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, 7), null, null)
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals(UpdateInstallStatusReceiver::class.java.name, sent.component!!.className)
        assertEquals(UpdateInstallStatusReceiver.ACTION_INSTALL_STATUS, sent.action)
        assertEquals(id, sent.getIntExtra(UpdateInstallStatusReceiver.EXTRA_SESSION_ID, -1))
        assertEquals(7, sent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1))

        // A missing file is refused before any thread starts.
        val missing = host.call("melsatix/app_update", "installUpdate", mapOf("apkPath" to "${apk.path}.none"))
        assertEquals("APK_NOT_FOUND", missing.errorCode)
    }

    @Test
    fun successRelaunchesTheAppAndSchedulesOneDelayedLaunch() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val host = Host()
        install(host)
        // Once paused the app is not in front, so pendingUserAction posts notification 9201
        // instead of starting the confirm screen.
        host.controller.pause()
        result(host, "pendingUserAction")
        assertEquals(listOf(9201), notifications)
        shadowOf(app).clearNextStartedActivities()

        // Two success results still leave one alarm, because the scheduler's fixed request code
        // replaces the first.
        result(host, "success")
        result(host, "success")
        // Success replaces the pending-action notification 9201 with 9101.
        assertEquals(listOf(9101), notifications)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(1, alarms.size)
        assertEquals(MainActivity::class.java.name, shadowOf(alarms[0].operation).savedIntent.component!!.className)
        // A completed pending-result future shows the receiver finished its broadcast.
        val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is UpdateInstallStatusReceiver }.broadcastReceiver
        val pending = shadowOf(receiver).originalPendingResult
        assertTrue(Shadow.extract<ShadowBroadcastPendingResult>(pending).future.isDone)
    }

    @Test
    fun receiverConfirmsInFrontOrByNotificationClearsOnFailureAndIgnoresOtherActions() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val host = Host()
        val id = install(host)
        shadowOf(app).clearNextStartedActivities()
        // While the activity is in front, pendingUserAction starts the confirm screen with the
        // session id and posts no notification.
        result(host, "pendingUserAction")
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals(id, confirm.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1))
        assertTrue(confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(listOf<Int>(), notifications)

        host.controller.pause()
        result(host, "pendingUserAction")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(9201), notifications)

        // A result with another action is ignored: the notification stays, and nothing is started
        // or scheduled.
        host.act("installResult", JSONObject().put("status", "success").put("action", "other"))
        assertEquals(listOf(9201), notifications)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, alarms.size)

        // Failure clears the pending-action notification.
        result(host, "failure")
        assertEquals(listOf<Int>(), notifications)
    }
}
