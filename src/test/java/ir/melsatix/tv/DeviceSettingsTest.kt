/*
 * Robolectric tests for the login device settings and startup access channels, driven through a
 * Host. They cover the clock values, the network state and its event stream, which screen each
 * open call starts, the startup permission state and the notification permission round trip. Other
 * tests call LoginDeviceSettings, LoginSettingsPolicy and SpecialAccessTargetPolicy directly to
 * pin the transport and SSID rules, the order of settings candidates and the special-access root
 * match.
 */
package ir.melsatix.tv

import android.Manifest
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_ETHERNET
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings
import ir.melsatix.tv.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsTest {
    private val host = Host()
    private val activity get() = host.activity
    private fun login(method: String, args: Any? = null) = host.call(LOGIN, method, args).value as Map<*, *>
    private fun access(method: String) = host.call(ACCESS, method).value as Map<*, *>
    /**
     * Sends the host a JSON command named by verb, with the given fields added.
     */
    private fun act(verb: String, vararg args: Pair<String, Any>) = host.run(JSONObject(mapOf("host" to verb, *args)))
    /**
     * Takes the next started activity and names it by action, or by component when it has no
     * action. Each call consumes one start.
     */
    private fun started(): String? = shadowOf(activity).nextStartedActivity?.let { it.action ?: it.component?.flattenToShortString() }

    @Test
    fun clockGivesElapsedTimeAndBootCount() {
        Settings.Global.putInt(activity.contentResolver, Settings.Global.BOOT_COUNT, 7)
        val first = login("clock")
        // host.pass(500) moves the clock forward, so the two elapsedMs values differ by exactly
        // 500.
        host.pass(500)
        val second = login("clock")
        assertEquals(7, second["bootCount"])
        assertEquals(500L, (second["elapsedMs"] as Long) - (first["elapsedMs"] as Long))
    }

    @Test
    fun networkIsStreamedOnListenAndEachChangeUntilCancel() {
        act("network", "transport" to "ethernet")
        assertEquals(mapOf("connected" to true, "transport" to "ethernet", "ssid" to null), login("network"))
        host.listen(NETWORK)
        // Events go out on listen and on each change until cancel, so the Cafe change sent after
        // cancel never shows up. The ethernet entry comes from listening.
        act("network", "transport" to "wifi", "ssid" to "Home")
        act("network", "transport" to "none")
        host.cancel(NETWORK)
        act("network", "transport" to "wifi", "ssid" to "Cafe")
        val events = host.events.getValue(NETWORK).map { it as Map<*, *> }
        // A transport of none is reported as other, and the last event shows it as disconnected.
        assertEquals(listOf("ethernet", "wifi", "other"), events.map { it["transport"] }.distinct())
        assertEquals("Home", events.first { it["transport"] == "wifi" }["ssid"])
        assertEquals(false, events.last()["connected"])
    }

    @Test
    fun openSettingsReportsTheActionOpenedOrSettingsUnavailable() {
        for ((purpose, action) in listOf(
            "wifi" to Settings.Panel.ACTION_WIFI,
            "install" to Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            "notifications" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "app" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        )) {
            assertEquals(mapOf("opened" to true, "action" to action, "errorCode" to null), login("openSettings", mapOf("purpose" to purpose)))
            assertEquals(action, started())
        }
        // An unknown purpose starts nothing and reports settings_unavailable.
        assertEquals(mapOf("opened" to false, "action" to null, "errorCode" to "settings_unavailable"), login("openSettings", mapOf("purpose" to "bluetooth")))
    }

    @Test
    fun startupStateFollowsTheDevice() {
        val keys = listOf("overlayGranted", "batteryOptimizationIgnored", "notificationGranted")
        // A fresh device reports all three as false.
        assertEquals(listOf(false, false, false), access("state").let { state -> keys.map { state[it] } })
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(listOf(true, true, true), access("state").let { state -> keys.map { state[it] } })
    }

    @Test
    fun eachOpenCallRepliesWhatWasStarted() {
        for ((method, destination) in listOf(
            "openOverlaySettings" to "overlay",
            "openBatteryOptimizationRequest" to "battery_optimization",
            "openSpecialAccessSettings" to "apps",
            "openVendorAutoStartSettings" to "vendor_autostart",
        )) {
            val reply = access(method)
            // The reply's lastOpenedAction must match what was actually started.
            assertEquals(method, mapOf("opened" to true, "lastOpenedAction" to started(), "lastOpenedDestination" to destination), reply)
        }
    }

    @Test
    fun notificationPermissionIsRequestedAndRepliesTheGrant() {
        for (granted in listOf(false, true)) {
            var reply: Any? = null
            // The reply stays null until the dialog is answered. A denial and then a grant are
            // each passed through to the caller.
            host.send(ACCESS, "requestNotificationPermission") { reply = it.value }
            host.idle()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(StartupAccessManager.NOTIFICATION_PERMISSION_REQUEST_CODE, request.requestCode)
            assertNull("$granted", reply)
            act("answerPermission", "granted" to granted)
            assertEquals(granted, reply)
        }
    }

    @Test
    fun networkTransportAndSsidRules() {
        val settings = LoginDeviceSettings(activity)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        fun wifiInfo(ssid: String) = WifiInfo.Builder().setSsid(ssid.toByteArray()).build()
        fun state(type: Int, transports: List<Int>?, transportSsid: String? = null): List<Any?> {
            @Suppress("DEPRECATION")
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            val network = activity.getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!
            connectivity.setNetworkCapabilities(network, transports?.let { list ->
                ShadowNetworkCapabilities.newInstance().also { caps ->
                    list.forEach { shadowOf(caps).addTransportType(it) }
                    transportSsid?.let { shadowOf(caps).setTransportInfo(wifiInfo(it)) }
                }
            })
            // Returns only the transport and ssid of the reply.
            return settings.network().let { listOf(it["transport"], it["ssid"]) }
        }
        shadowOf(activity.applicationContext.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo("Lobby"))
        val wifi = NetworkCapabilities.TRANSPORT_WIFI
        val ethernet = NetworkCapabilities.TRANSPORT_ETHERNET
        // No capabilities: the legacy type decides, the ssid comes from WifiManager.
        assertEquals(listOf("wifi", "Lobby"), state(TYPE_WIFI, null))
        assertEquals(listOf("ethernet", null), state(TYPE_ETHERNET, null))
        // Wi-Fi wins over Ethernet; the transport's WifiInfo comes first.
        assertEquals(listOf("wifi", "Home"), state(TYPE_ETHERNET, listOf(ethernet, wifi), "Home"))
        // Ethernet capabilities override a legacy Wi-Fi type and give no ssid.
        assertEquals(listOf("ethernet", null), state(TYPE_WIFI, listOf(ethernet)))
        // With ssid 0x in the transport, the reply has no ssid, and WifiManager's Lobby is not
        // used either.
        assertEquals(listOf("wifi", null), state(TYPE_WIFI, listOf(wifi), "0x"))
        // With no active network, connected is false and the transport is other.
        connectivity.setActiveNetworkInfo(null)
        assertEquals(mapOf("connected" to false, "transport" to "other", "ssid" to null), settings.network())
    }

    @Test
    fun settingsCandidateOrder() {
        val tv = "android.settings.NETWORK_SETTINGS"
        val tail = listOf(Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS)
        // With the second argument true at level 35, the TV network action leads. At 29 with false
        // the Wi-Fi panel leads, and at 28 only the shared tail is left.
        assertEquals(listOf(tv) + tail, LoginSettingsPolicy.wifi(35, true))
        assertEquals(listOf(Settings.Panel.ACTION_WIFI) + tail, LoginSettingsPolicy.wifi(29, false))
        assertEquals(tail, LoginSettingsPolicy.wifi(28, false))
        // openFirst skips candidates whose open throws ActivityNotFoundException and returns the
        // first one that opens, here c.
        assertEquals("c", LoginSettingsPolicy.openFirst(listOf("a", "b", "c", "d")) { if (it != "c") throw ActivityNotFoundException() })
        // A SecurityException also counts as a failure, so a list of one gives null.
        assertNull(LoginSettingsPolicy.openFirst(listOf("a")) { throw SecurityException() })
        // A TV tries the network settings first.
        shadowOf(activity.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(tv, login("openSettings", mapOf("purpose" to "wifi"))["action"])
    }

    @Test
    fun specialAccessTargetRules() {
        val policy = SpecialAccessTargetPolicy
        // A name ending in SpecialAppAccessActivity matches on its own. SubSettings matches when
        // the second name is SpecialAccessSettings.
        assertTrue(policy.isRoot("x.SpecialAppAccessActivity", null, true, true))
        assertTrue(policy.isRoot("x.SubSettings", "y.SpecialAccessSettings", true, true))
        // Either boolean false rejects an otherwise matching name.
        assertFalse(policy.isRoot("a.SpecialAppAccessActivity", null, false, true) || policy.isRoot("a.SpecialAppAccessActivity", null, true, false))
        // A Legacy suffix fails even with SpecialAccess given as the second name.
        assertFalse(policy.isRoot("x.SpecialAppAccessActivityLegacy", "SpecialAccess", true, true))
    }

    private companion object {
        const val LOGIN = "melsatix/login_device_settings"
        const val NETWORK = "$LOGIN/network"
        const val ACCESS = "melsatix/startup_access"
    }
}
