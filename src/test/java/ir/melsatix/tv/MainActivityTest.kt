/*
 * Checks under Robolectric that the launched activity has the expected app name, drawables, themes
 * and manifest metadata. It also checks that each listed platform channel answers a sample method
 * without error, while an unknown channel reports not implemented, and that MainActivity's
 * visibility flag follows pause and resume. Each test builds its own Host and reads state straight
 * from its activity and controller.
 */
package ir.melsatix.tv

import android.content.pm.PackageManager
import android.util.TypedValue
import ir.melsatix.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithItsThemeResourcesAndChannels() {
        val host = Host()
        val activity = host.activity
        val res = activity.resources
        assertEquals("MelsaTix", res.getString(R.string.app_name))
        // getIdentifier looks each resource up by name at run time, so these checks fail if a
        // generated R constant and the packaged resource name drift apart.
        assertEquals(R.drawable.launch_background, res.getIdentifier("launch_background", "drawable", activity.packageName))
        assertEquals(R.drawable.tv_banner, res.getIdentifier("tv_banner", "drawable", activity.packageName))
        assertEquals(R.mipmap.ic_launcher, res.getIdentifier("ic_launcher", "mipmap", activity.packageName))
        assertEquals(R.style.NormalTheme, res.getIdentifier("NormalTheme", "style", activity.packageName))
        assertEquals(R.xml.network_security_config, res.getIdentifier("network_security_config", "xml", activity.packageName))
        // info.metaData is only filled when GET_META_DATA is passed; without it the getInt call
        // below would have nothing to read.
        val info = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
        assertEquals(R.style.LaunchTheme, info.theme)
        // The manifest theme is the launch theme, while the normal theme is named only in metadata
        // under the Flutter embedding key.
        assertEquals(R.style.NormalTheme, info.metaData.getInt("io.flutter.embedding.android.NormalTheme"))
        val background = TypedValue()
        // Passing true resolves references through to the final resource, so resourceId is the
        // drawable id itself rather than an attribute reference.
        assertTrue(activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true))
        assertEquals(R.drawable.launch_background, background.resourceId)

        // Every pair gets the same accountId and deviceId map, and each must be implemented and
        // reply without an error code.
        for ((channel, method) in listOf(
            "melsatix/playback_engine" to "getHealthSnapshot",
            "melsatix/usb_media_vault" to "listVolumes",
            "melsatix/login_device_settings" to "clock",
            "melsatix/startup_access" to "state",
            "melsatix/stats" to "stats.health",
        )) {
            val reply = host.call(channel, method, mapOf("accountId" to "a", "deviceId" to "d"))
            // The reply is put in the message so a failure shows which channel and method broke.
            assertTrue("$channel $method: $reply", reply.implemented && reply.errorCode == null)
        }
        assertFalse(host.call("melsatix/unknown", "x").implemented)
    }

    @Test
    fun visibilityFollowsResumeAndPause() {
        val host = Host()
        // Visible straight after Host(), so the host leaves the activity resumed before the test
        // body runs.
        assertTrue(MainActivity.isVisibleToUser())
        host.controller.pause()
        assertFalse(MainActivity.isVisibleToUser())
        host.controller.resume()
        assertTrue(MainActivity.isVisibleToUser())
    }
}
