/*
 * Chooses ordered fallback lists of Settings actions and launches the first that works. wifi puts
 * the network screen first on TVs and the Wi-Fi panel first on non-TV devices at Q or later, then
 * adds Wi-Fi, wireless and general settings.
 */
package ir.melsatix.tv

import android.os.Build
import android.provider.Settings

internal object LoginSettingsPolicy {
    fun wifi(sdk: Int, television: Boolean): List<String> = buildList {
        if (television) add("android.settings.NETWORK_SETTINGS")
        if (sdk >= Build.VERSION_CODES.Q && !television) {
            add(Settings.Panel.ACTION_WIFI)
        }
        add(Settings.ACTION_WIFI_SETTINGS)
        add(Settings.ACTION_WIRELESS_SETTINGS)
        add(Settings.ACTION_SETTINGS)
    }

    fun <T> openFirst(candidates: List<T>, launch: (T) -> Unit): T? {
        candidates.forEach { candidate ->
            try {
                launch(candidate)
                // This return leaves openFirst itself because forEach is inline; null means every
                // candidate threw.
                return candidate
            } catch (_: Exception) {
                // Try the next candidate.
            }
        }
        return null
    }
}
