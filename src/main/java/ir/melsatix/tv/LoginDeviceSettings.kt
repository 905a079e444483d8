/*
 * Reports device clock and network state to Flutter and opens system Settings screens for a given
 * purpose. clock and network return plain maps. open builds a purpose-specific list of Settings
 * intents and starts the first one the platform accepts. As an EventChannel stream handler it
 * sends the current network map when a listener attaches and again on each default-network change,
 * posting to the main thread. The sink, callback and handler are shared state that onListen sets
 * and dispose clears, so each listen starts from a clean registration.
 */
package ir.melsatix.tv

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import io.flutter.plugin.common.EventChannel

/** Provides environment facts and opens only public Settings intents. */
class LoginDeviceSettings(private val activity: Activity) : EventChannel.StreamHandler {
    /**
     * Null when the service is missing or of another type; network then reports connected as null.
     */
    private val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE)
        as? ConnectivityManager
    private val handler = Handler(Looper.getMainLooper())
    private var sink: EventChannel.EventSink? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun clock(): Map<String, Any> {
        // Boot count falls back to -1 both when the setting is absent and when reading it throws.
        val bootCount = try {
            Settings.Global.getInt(
                activity.contentResolver,
                Settings.Global.BOOT_COUNT,
                -1,
            )
        } catch (_: Exception) {
            -1
        }
        return mapOf("elapsedMs" to SystemClock.elapsedRealtime(), "bootCount" to bootCount)
    }

    fun network(): Map<String, Any?> {
        return try {
        val network = connectivity?.activeNetwork
        val capabilities = network?.let { connectivity?.getNetworkCapabilities(it) }
        @Suppress("DEPRECATION")
        val activeInfo = connectivity?.activeNetworkInfo
        // connected is null without a connectivity manager, otherwise true only when there is an
        // active network.
        val connected = connectivity?.let { network != null }
        // The deprecated network-info type is consulted only when no capabilities are available,
        // so current capabilities win when both exist.
        val wifi =
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
            (capabilities == null &&
                @Suppress("DEPRECATION")
                activeInfo?.type == ConnectivityManager.TYPE_WIFI)
        val ethernet =
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true ||
            (capabilities == null &&
                @Suppress("DEPRECATION")
                activeInfo?.type == ConnectivityManager.TYPE_ETHERNET)
        var ssid: String? = null
        if (wifi) {
            try {
                @Suppress("DEPRECATION")
                val wifiInfo = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    capabilities?.transportInfo as? WifiInfo
                } else {
                    null
                }) ?: (activity.applicationContext.getSystemService(Context.WIFI_SERVICE)
                    as? WifiManager)?.connectionInfo
                // The SSID is trimmed and unquoted, then discarded when blank, equal to
                // WifiManager.UNKNOWN_SSID ignoring case, or the literal 0x, leaving ssid null.
                ssid = wifiInfo?.ssid?.trim()?.removeSurrounding("\"")
                    ?.takeIf {
                        it.isNotBlank() && !it.equals(WifiManager.UNKNOWN_SSID, true) &&
                            it != "0x"
                    }
            } catch (_: Exception) {
                ssid = null
            }
        }
        mapOf(
            "connected" to connected,
            "transport" to when {
                // Wi-Fi takes precedence: a network reporting both transports is sent as wifi.
                wifi -> "wifi"
                ethernet -> "ethernet"
                else -> "other"
            },
            "ssid" to ssid,
        )
        } catch (_: Exception) {
            // Any failure in the lookup yields transport unknown with null fields instead of an
            // error.
            mapOf("connected" to null, "transport" to "unknown", "ssid" to null)
        }
    }

    fun open(purpose: String): Map<String, Any?> {
        val appUri = Uri.parse("package:${activity.packageName}")
        val uiMode = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The TV check decides which Wi-Fi screens LoginSettingsPolicy.wifi offers.
        val televisionDevice = uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        // Unknown purposes, and install below Android O, give no candidates, so the result is
        // opened false with errorCode settings_unavailable.
        val candidates = when (purpose) {
            "wifi" -> LoginSettingsPolicy.wifi(Build.VERSION.SDK_INT, televisionDevice)
                .map(::Intent)
            "install" -> buildList {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    add(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, appUri))
                }
            }
            "notifications" -> buildList {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    add(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                            Settings.EXTRA_APP_PACKAGE,
                            activity.packageName,
                        ),
                    )
                }
                add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri))
                add(Intent(Settings.ACTION_SETTINGS))
            }
            "app" -> listOf(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri),
                Intent(Settings.ACTION_SETTINGS),
            )
            else -> emptyList()
        }
        // If startActivity throws, for example when no activity handles the intent, the next
        // candidate is tried.
        val opened = LoginSettingsPolicy.openFirst(candidates) { intent ->
            activity.startActivity(intent)
        }
        return mapOf(
            "opened" to (opened != null),
            "action" to opened?.action,
            "errorCode" to if (opened == null) "settings_unavailable" else null,
        )
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Clearing first unregisters any earlier callback, so a repeated listen doesn't stack
        // callbacks.
        dispose()
        sink = events
        // The listener gets the current state at once, before any change arrives.
        events.success(network())
        val next = object : ConnectivityManager.NetworkCallback() {
            private fun emit() {
                // Posting moves each emit onto the main thread, and reading sink inside the post
                // means nothing is sent once dispose has cleared it.
                handler.post {
                    sink?.success(network())
                }
            }

            override fun onAvailable(network: Network) = emit()
            override fun onLost(network: Network) = emit()
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) = emit()
        }
        try {
            // If registration throws, callback stays null, so dispose has nothing to unregister
            // and the listener only receives the initial value.
            connectivity?.registerDefaultNetworkCallback(next)
            callback = next
        } catch (_: Exception) {
            callback = null
        }
    }

    override fun onCancel(arguments: Any?) = dispose()

    fun dispose() {
        callback?.let {
            try {
                connectivity?.unregisterNetworkCallback(it)
            } catch (_: Exception) {
                // Unregistering is best-effort.
            }
        }
        callback = null
        sink = null
        // Dropping queued posts stops emits the old callback already scheduled.
        handler.removeCallbacksAndMessages(null)
    }
}
