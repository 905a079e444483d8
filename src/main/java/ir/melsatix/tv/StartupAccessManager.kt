/*
 * Reports the grant state of, and opens the settings screens for, overlay, battery-optimization
 * exemption, special access and vendor auto-start. Each open method builds an ordered list of
 * candidate intents and passes it to openFirst. openFirst starts the first intent the system
 * accepts and records it in lastOpenedAction and lastOpenedDestination. When no candidate starts,
 * most open methods fall back to the application settings list, which relabels the destination as
 * apps. state collects the current flags into one map for callers.
 */
package ir.melsatix.tv

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.os.PowerManager
import java.util.Locale

internal class StartupAccessManager(private val activity: Activity) {
    /**
     * These are set only by openFirst and openAppsFallback. Both are cleared at the start of every
     * openFirst call, so after a failed attempt they read null.
     */
    var lastOpenedAction: String? = null
        private set
    var lastOpenedDestination: String? = null
        private set

    fun state(): Map<String, Any> = mapOf(
        "overlaySupported" to overlaySettingsSupported(),
        "overlayGranted" to overlayGranted(),
        "batteryOptimizationSupported" to batteryOptimizationSettingsSupported(),
        "batteryOptimizationIgnored" to batteryOptimizationIgnored(),
        "notificationPermissionRequired" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU),
        "notificationGranted" to notificationGranted(),
        "manufacturer" to (Build.MANUFACTURER ?: ""),
        "installPermissionRequired" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O),
        "installPermissionGranted" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || try {
            // This is only reached on API 26 and up, because the || short-circuits on older
            // releases and reports true there.
            activity.packageManager.canRequestPackageInstalls()
        } catch (_: Exception) {
            false
        }),
        "autoStartSettingsAvailable" to hasVendorAutoStartSettings()
    )

    fun overlayGranted(): Boolean = try {
        Settings.canDrawOverlays(activity)
    } catch (_: Exception) {
        false
    }

    fun batteryOptimizationIgnored(): Boolean = try {
        // A null PowerManager makes the ?. call yield null, and comparing with == true turns that
        // into false.
        activity.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(activity.packageName) == true
    } catch (error: Exception) {
        Log.w(TAG, "Could not read battery optimization state", error)
        false
    }

    /**
     * Below API 33 there is no runtime notification grant, so this returns true without checking.
     */
    fun notificationGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Tries the TV settings SystemAlertActivity first, then the package-scoped overlay action,
     * then the generic one, and only after that the apps list.
     */
    fun openOverlaySettings(): Boolean =
        openFirst(overlayCandidates(), "overlay") || openAppsFallback("overlay")

    /**
     * The battery-optimization list screen comes before the per-package request, so the request is
     * tried only if the list cannot start.
     */
    fun openBatteryOptimizationRequest(): Boolean =
        openFirst(
            listOf(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
            ),
            "battery_optimization"
        ) || openAppsFallback("battery_optimization")

    /**
     * Scans the declared activities of each settings package and collects every enabled one that
     * SpecialAccessTargetPolicy accepts. Candidates keep package order, so TV settings screens are
     * tried before the phone settings app.
     */
    fun openSpecialAccessSettings(): Boolean {
        val candidates = mutableListOf<Intent>()
        val packages = listOf("com.android.tv.settings", "com.google.android.tv.settings", "com.android.settings")
        for (packageName in packages) {
            try {
                // A package that is not installed throws here and the empty catch skips to the
                // next package name.
                val packageInfo = activity.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_ACTIVITIES or PackageManager.GET_META_DATA
                )
                for (activityInfo in packageInfo.activities.orEmpty()) {
                    // Null application info counts as flags 0, which marks the activity non-system
                    // and gets it rejected.
                    val systemApp = (activityInfo.applicationInfo?.flags ?: 0).let {
                        it and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    }
                    // The policy can also match on a fragment class declared in the activity's
                    // metadata.
                    val fragment = activityInfo.metaData?.getString("com.android.settings.FRAGMENT_CLASS")
                    if (activityInfo.enabled &&
                        SpecialAccessTargetPolicy.isRoot(
                            activityInfo.name,
                            fragment,
                            activityInfo.exported,
                            systemApp
                        )
                    ) {
                        candidates.add(
                            Intent(Intent.ACTION_MAIN)
                                .setComponent(ComponentName(packageName, activityInfo.name))
                        )
                    }
                }
            } catch (_: Exception) {}
        }
        // An empty candidate list makes openFirst log an error and return false, so the apps
        // fallback runs.
        return openFirst(candidates, "special_access") || openAppsFallback("special_access")
    }

    fun openVendorAutoStartSettings(): Boolean {
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        // Vendor screens come first, then the app details page, then the top-level settings
        // screen. There is no apps-list fallback here, so a successful open records
        // vendor_autostart as the destination.
        val candidates = vendorAutoStartCandidates(manufacturer) + listOf(appDetailsIntent(), Intent(Settings.ACTION_SETTINGS))
        return openFirst(candidates, "vendor_autostart")
    }

    private fun hasVendorAutoStartSettings(): Boolean {
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        // Requires both a listed manufacturer substring and at least one vendor intent that
        // resolves. The generic fallbacks used by openVendorAutoStartSettings therefore never
        // count as availability.
        return listOf("xiaomi", "redmi", "huawei", "honor", "oppo", "realme", "oneplus",
            "vivo", "iqoo", "asus", "lenovo", "letv", "leeco").any { manufacturer.contains(it) } &&
            vendorAutoStartCandidates(manufacturer).any(::canOpen)
    }

    private fun overlaySettingsSupported(): Boolean = true

    private fun overlaySettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}"))

    private fun overlayCandidates(): List<Intent> = listOf(
        Intent()
            .setComponent(
                ComponentName(
                    "com.android.tv.settings",
                    "com.android.tv.settings.device.apps.specialaccess.SystemAlertActivity"
                )
            )
            .setData(Uri.parse("package:${activity.packageName}")),
        overlaySettingsIntent(),
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
    )

    private fun batteryOptimizationSettingsSupported(): Boolean =
        activity.getSystemService(PowerManager::class.java) != null

    /**
     * The TV-settings-scoped intent is tried before the unscoped one. openFirst records the
     * caller's purpose as the destination, and on success it is replaced with apps so callers can
     * tell the fallback was used.
     */
    private fun openAppsFallback(purpose: String): Boolean {
        val attempted = openFirst(
            listOf(
                Intent(Settings.ACTION_APPLICATION_SETTINGS).setPackage("com.android.tv.settings"),
                Intent(Settings.ACTION_APPLICATION_SETTINGS)
            ),
            purpose
        )
        if (attempted) lastOpenedDestination = "apps"
        return attempted
    }

    /**
     * Branches are checked in order and only the first match adds intents. For example, oneplus
     * adds the two safecenter components, and an unlisted maker gets an empty list.
     */
    private fun vendorAutoStartCandidates(manufacturer: String): List<Intent> {
        val candidates = mutableListOf<Intent>()
        // In this helper the activity parameter is a class name string and shadows the activity
        // property.
        fun add(packageName: String, activity: String) {
            candidates.add(Intent().setComponent(ComponentName(packageName, activity)))
        }
        when {
            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") -> {
                add("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            }
            manufacturer.contains("huawei") || manufacturer.contains("honor") -> {
                add("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                add("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
            }
            manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus") -> {
                add("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
                add("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity")
            }
            manufacturer.contains("vivo") || manufacturer.contains("iqoo") -> {
                add("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
            }
            manufacturer.contains("asus") -> add("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")
            manufacturer.contains("lenovo") -> {
                add("com.lenovo.security", "com.lenovo.security.purebackground.PureBackgroundActivity")
            }
            manufacturer.contains("letv") || manufacturer.contains("leeco") -> {
                add("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")
            }
        }
        return candidates
    }

    /**
     * Returns false when no installed activity handles the intent. Resolution errors are logged
     * and also treated as unavailable.
     */
    private fun canOpen(intent: Intent): Boolean = try {
        intent.resolveActivity(activity.packageManager) != null
    } catch (error: Exception) {
        Log.w(TAG, "Could not resolve settings intent=$intent", error)
        false
    }

    private fun appDetailsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))

    /**
     * Starting the intent is the test, and the first candidate that does not throw wins.
     * lastOpenedAction takes the intent action, or otherwise the component's short form, so
     * component a.b with class a.b.C is recorded as a.b/.C.
     */
    private fun openFirst(candidates: List<Intent>, purpose: String): Boolean {
        // Resetting first keeps a failed run from leaving values from an earlier success.
        lastOpenedAction = null
        lastOpenedDestination = null
        for (intent in candidates) {
            try {
                activity.startActivity(intent)
                lastOpenedDestination = purpose
                lastOpenedAction = intent.action ?: intent.component?.flattenToShortString()
                Log.i(TAG, "Opened $purpose settings action=${intent.action} component=${intent.component}")
                return true
            } catch (error: Exception) {
                Log.w(TAG, "Rejected $purpose settings candidate=$intent", error)
            }
        }
        Log.e(TAG, "No settings activity available for $purpose")
        return false
    }

    companion object {
        private const val TAG = "MelsaTixStartupAccess"
        /**
         * Unlike TAG this is public, so other classes can pass it as a request code and compare
         * results against it.
         */
        const val NOTIFICATION_PERMISSION_REQUEST_CODE = 4202
    }
}
