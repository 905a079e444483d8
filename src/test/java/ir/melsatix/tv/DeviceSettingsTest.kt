package ir.melsatix.tv

import android.Manifest
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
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
    private fun access(method: String) = host.call(ACCESS, method).value
    private fun act(verb: String, vararg args: Pair<String, Any>) = host.run(JSONObject(mapOf("host" to verb, *args)))
    private fun started(): String? = shadowOf(activity).nextStartedActivity?.let { it.action ?: it.component?.flattenToShortString() }

    @Test
    fun clockGivesElapsedTimeAndBootCount() {
        Settings.Global.putInt(activity.contentResolver, Settings.Global.BOOT_COUNT, 7)
        val first = login("clock")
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
        act("network", "transport" to "wifi", "ssid" to "Home")
        act("network", "transport" to "none")
        host.cancel(NETWORK)
        act("network", "transport" to "wifi", "ssid" to "Cafe")
        val events = host.events.getValue(NETWORK).map { it as Map<*, *> }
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
        assertEquals(mapOf("opened" to false, "action" to null, "errorCode" to "settings_unavailable"), login("openSettings", mapOf("purpose" to "bluetooth")))
        assertNull(started())
    }

    @Test
    fun startupStateFollowsTheDevice() {
        val before = access("state") as Map<*, *>
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val after = access("state") as Map<*, *>
        for (key in listOf("overlayGranted", "batteryOptimizationIgnored", "notificationGranted")) {
            assertEquals(key, listOf(false, true), listOf(before[key], after[key]))
        }
    }

    @Test
    fun eachOpenCallRepliesWhatWasStarted() {
        for ((method, destination) in listOf(
            "openOverlaySettings" to "special_access",
            "openBatteryOptimizationRequest" to "special_access",
            "openSpecialAccessSettings" to "apps",
            "openVendorAutoStartSettings" to "special_access",
        )) {
            val reply = access(method) as Map<*, *>
            assertEquals(method, mapOf("opened" to true, "lastOpenedAction" to started(), "lastOpenedDestination" to destination), reply)
        }
    }

    @Test
    fun notificationPermissionIsRequestedAndRepliesTheGrant() {
        for (granted in listOf(false, true)) {
            var reply: Any? = null
            host.send(ACCESS, "requestNotificationPermission") { reply = it.value }
            host.idle()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(StartupAccessManager.NOTIFICATION_PERMISSION_REQUEST_CODE, request.requestCode)
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            assertNull("$granted", reply)
            act("answerPermission", "granted" to granted)
            assertEquals(granted, reply)
        }
    }

    @Test
    fun networkTransportAndSsidRules() {
        val settings = LoginDeviceSettings(activity)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val wifiManager = shadowOf(activity.applicationContext.getSystemService(WifiManager::class.java))
        fun wifiInfo(ssid: String?) = WifiInfo.Builder().apply { ssid?.let { setSsid(it.toByteArray()) } }.build()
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
            return settings.network().let { listOf(it["connected"], it["transport"], it["ssid"]) }
        }
        wifiManager.setConnectionInfo(wifiInfo("Lobby"))
        val wifi = NetworkCapabilities.TRANSPORT_WIFI
        val ethernet = NetworkCapabilities.TRANSPORT_ETHERNET
        // Without capabilities the legacy network type decides, and the ssid comes from WifiManager.
        assertEquals(listOf(true, "wifi", "Lobby"), state(ConnectivityManager.TYPE_WIFI, null))
        assertEquals(listOf(true, "ethernet", null), state(ConnectivityManager.TYPE_ETHERNET, null))
        // Wi-Fi wins over Ethernet; the transport's own WifiInfo comes before WifiManager's.
        assertEquals(listOf(true, "wifi", "Home"), state(ConnectivityManager.TYPE_ETHERNET, listOf(ethernet, wifi), "Home"))
        assertEquals(listOf(true, "ethernet", null), state(ConnectivityManager.TYPE_WIFI, listOf(ethernet)))
        assertEquals(listOf(true, "other", null), state(ConnectivityManager.TYPE_MOBILE, listOf(NetworkCapabilities.TRANSPORT_CELLULAR)))
        // Unknown, blank and "0x" ssids read as none.
        assertEquals(listOf(true, "wifi", null), state(ConnectivityManager.TYPE_WIFI, listOf(wifi), ""))
        assertEquals(listOf(true, "wifi", null), state(ConnectivityManager.TYPE_WIFI, listOf(wifi), "0x"))
        wifiManager.setConnectionInfo(wifiInfo(null))
        assertEquals(listOf(true, "wifi", null), state(ConnectivityManager.TYPE_WIFI, null))
        connectivity.setActiveNetworkInfo(null)
        assertEquals(mapOf("connected" to false, "transport" to "other", "ssid" to null), settings.network())
    }

    @Test
    fun settingsCandidateOrder() {
        val tv = "android.settings.NETWORK_SETTINGS"
        val tail = listOf(Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS)
        assertEquals(listOf(tv) + tail, LoginSettingsPolicy.wifi(35, true))
        assertEquals(listOf(Settings.Panel.ACTION_WIFI) + tail, LoginSettingsPolicy.wifi(29, false))
        assertEquals(tail, LoginSettingsPolicy.wifi(28, false))
        val tried = mutableListOf<String>()
        assertEquals("c", LoginSettingsPolicy.openFirst(listOf("a", "b", "c", "d")) { tried += it; if (it != "c") throw ActivityNotFoundException() })
        assertEquals(listOf("a", "b", "c"), tried)
        assertNull(LoginSettingsPolicy.openFirst(listOf("a")) { throw SecurityException() })
        // A TV tries the network settings first.
        shadowOf(activity.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(tv, login("openSettings", mapOf("purpose" to "wifi"))["action"])
    }

    @Test
    fun specialAccessTargetRules() {
        val policy = SpecialAccessTargetPolicy
        assertTrue(policy.isRoot("com.android.tv.settings.SpecialAppAccessActivity", null, true, true))
        assertTrue(policy.isRoot("com.android.settings.Settings\$SpecialAccessSettingsActivity", null, true, true))
        assertTrue(policy.isRoot("com.android.settings.SubSettings", "com.android.settings.applications.specialaccess.SpecialAccessSettings", true, true))
        assertFalse(policy.isRoot("com.android.tv.settings.SpecialAppAccessActivity", null, false, true))
        assertFalse(policy.isRoot("com.android.tv.settings.SpecialAppAccessActivity", null, true, false))
        assertFalse(policy.isRoot("com.android.tv.settings.SpecialAppAccessActivityLegacy", "SpecialAccess", true, true))
        // Through the manager: an exported activity of the installed system TV settings app is opened.
        val target = ComponentName("com.android.tv.settings", "com.android.tv.settings.device.apps.SpecialAppAccessActivity")
        val app = ApplicationInfo().apply { packageName = target.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = target.packageName
            applicationInfo = app
            activities = arrayOf(ActivityInfo().apply {
                name = target.className; packageName = target.packageName; exported = true; enabled = true; applicationInfo = app
            })
        })
        val reply = access("openSpecialAccessSettings") as Map<*, *>
        assertEquals(Intent.ACTION_MAIN, reply["lastOpenedAction"])
        assertEquals("special_access", reply["lastOpenedDestination"])
        assertEquals(target, shadowOf(activity).nextStartedActivity.component)
    }

    private companion object {
        const val LOGIN = "melsatix/login_device_settings"
        const val NETWORK = "$LOGIN/network"
        const val ACCESS = "melsatix/startup_access"
    }
}
