/*
 * Builds the native handlers when the engine is configured and keeps each one, plus every
 * MethodChannel it opens, so cleanUpFlutterEngine can detach and dispose them. It also links the
 * Android permission callback to a Dart call through one pending Result. It tracks whether the UI
 * is in front in a static flag, and installs a process-wide crash handler once, before the first
 * activity is created.
 */
package ir.melsatix.tv

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import ir.melsatix.tv.stats.StatsOutbox
import ir.melsatix.tv.storage.LibaumsUsbMassStorageReader
import ir.melsatix.tv.storage.UsbBootstrapChannel
import ir.melsatix.tv.storage.UsbMediaVaultChannel

/** Hosts the Flutter UI and registers every native handler on the engine's messenger. */
class MainActivity : FlutterActivity() {
    private var playbackEngine: MelsaTixPlaybackEngine? = null
    private var usbMediaVault: UsbMediaVaultChannel? = null
    private var usbBootstrap: UsbBootstrapChannel? = null
    private var loginDeviceSettings: LoginDeviceSettings? = null
    private var startupAccess: StartupAccessManager? = null
    private var pendingNotificationPermission: MethodChannel.Result? = null
    private val channels = mutableListOf<MethodChannel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so an exception thrown during Flutter setup is journaled
        // too.
        installCrashHandler()
        super.onCreate(savedInstanceState)
        StartupNotificationHelper.cancel(this)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        playbackEngine = MelsaTixPlaybackEngine(this, messenger, flutterEngine.renderer).also { it.register() }
        usbMediaVault = UsbMediaVaultChannel(this).also { it.register(flutterEngine) }
        usbBootstrap = UsbBootstrapChannel(LibaumsUsbMassStorageReader(this)).also { it.register(flutterEngine) }

        // One instance serves both the network event stream and the login method channel, so it is
        // disposed only once.
        val login = LoginDeviceSettings(this).also { loginDeviceSettings = it }
        EventChannel(messenger, "$LOGIN_CHANNEL/network").setStreamHandler(login)
        channel(messenger, LOGIN_CHANNEL) { call, result ->
            when (call.method) {
                "clock" -> result.success(login.clock())
                "network" -> result.success(login.network())
                "openSettings" -> result.success(login.open(call.argument<String>("purpose").orEmpty()))
                else -> result.notImplemented()
            }
        }

        val access = StartupAccessManager(this).also { startupAccess = it }
        // Open actions reply with a map: whether a screen opened, plus the manager's last action
        // and destination. state and the permission request return early with their own replies,
        // and unknown methods reply notImplemented.
        channel(messenger, STARTUP_ACCESS_CHANNEL) { call, result ->
            val opened = when (call.method) {
                "state" -> return@channel result.success(access.state())
                "requestNotificationPermission" -> return@channel requestNotificationPermission(result)
                "openOverlaySettings" -> access.openOverlaySettings()
                "openBatteryOptimizationRequest" -> access.openBatteryOptimizationRequest()
                "openSpecialAccessSettings" -> access.openSpecialAccessSettings()
                "openVendorAutoStartSettings" -> access.openVendorAutoStartSettings()
                else -> return@channel result.notImplemented()
            }
            result.success(mapOf(
                "opened" to opened,
                "lastOpenedAction" to access.lastOpenedAction,
                "lastOpenedDestination" to access.lastOpenedDestination,
            ))
        }

        // StatsOutbox.get is called on each call instead of being held in a field of this
        // activity.
        channel(messenger, STATS_CHANNEL) { call, result -> StatsOutbox.get(this).dispatch(call, result) }
        // The installer gets the application context, so it holds no reference to this activity.
        channel(messenger, APP_UPDATE_CHANNEL, AppUpdateInstaller(applicationContext))
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        playbackEngine?.dispose()
        usbMediaVault?.dispose()
        usbBootstrap?.dispose()
        loginDeviceSettings?.dispose()
        channels.forEach { it.setMethodCallHandler(null) }
        channels.clear()
        // Dropping the pending Result leaves a permission request that is still open without any
        // reply.
        pendingNotificationPermission = null
        playbackEngine = null
        usbMediaVault = null
        loginDeviceSettings = null
        startupAccess = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onResume() {
        super.onResume()
        // The flag is static and outlives this instance, so other components can ask
        // isVisibleToUser whether the UI is in front.
        visibleToUser = true
    }

    override fun onPause() {
        visibleToUser = false
        super.onPause()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        playbackEngine?.onTrimMemory(level)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results with other request codes are left alone.
        if (requestCode != StartupAccessManager.NOTIFICATION_PERMISSION_REQUEST_CODE) return
        // The Result is taken and cleared before replying, so each request is answered once. An
        // empty grantResults, as when the dialog is interrupted, counts as denied.
        val result = pendingNotificationPermission ?: return
        pendingNotificationPermission = null
        result.success(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    private fun requestNotificationPermission(result: MethodChannel.Result) {
        // Below Android 13 there is no runtime notification permission, so the reply is true at
        // once. The reply is also true when the manager already reports the grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || startupAccess?.notificationGranted() == true) {
            result.success(true)
            return
        }
        // A new request replaces an older one still waiting. The older caller gets false, so no
        // Result is left unanswered.
        pendingNotificationPermission?.success(false)
        pendingNotificationPermission = result
        requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            StartupAccessManager.NOTIFICATION_PERMISSION_REQUEST_CODE,
        )
    }

    private fun channel(
        messenger: BinaryMessenger,
        name: String,
        handler: MethodChannel.MethodCallHandler,
    ) {
        // Every channel is recorded so cleanup can clear its handler.
        channels += MethodChannel(messenger, name).apply { setMethodCallHandler(handler) }
    }

    private fun installCrashHandler() {
        // The flag is static, so a recreated activity does not chain a second handler onto the
        // first. The lock keeps the check and the set together.
        synchronized(MainActivity::class.java) {
            if (crashHandlerInstalled) return
            crashHandlerInstalled = true
        }
        val appContext = applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The crash is journaled first, then handed to the earlier handler so its handling still
        // runs.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            CrashJournal.write(appContext, "UNCAUGHT_EXCEPTION", throwable, thread)
            previous?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        private const val LOGIN_CHANNEL = "melsatix/login_device_settings"
        private const val STARTUP_ACCESS_CHANNEL = "melsatix/startup_access"
        private const val STATS_CHANNEL = "melsatix/stats"
        private const val APP_UPDATE_CHANNEL = "melsatix/app_update"
        /**
         * Volatile because isVisibleToUser may be read from threads other than the main one.
         */
        @Volatile private var visibleToUser = false
        private var crashHandlerInstalled = false

        fun isVisibleToUser(): Boolean = visibleToUser
    }
}
