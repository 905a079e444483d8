// The Dart side of the app, for the start and the tests: it launches MainActivity under
// Robolectric (the Android host), sets the device's facts, and talks to the registered channels
// through the Flutter stand-in's messenger, as the Dart UI would.
package ir.melsatix.tv.host

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.hardware.usb.IUsbManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.WifiInfo
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import ir.melsatix.tv.MainActivity
import ir.melsatix.tv.UpdateInstallStatusReceiver
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/** A method call's reply: a value, an error, or not implemented. */
data class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null, val implemented: Boolean = true) {
    override fun toString(): String = when {
        !implemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> Host.json(value)
    }
}

/** With realTime, waits also let as much real time pass, so real-time timers keep pace with the clock. */
class Host(private val print: ((String) -> Unit)? = null, private val realTime: Boolean = false) {
    var controller: ActivityController<MainActivity>
        private set
    /** Events received per event channel, in order: the event, or an error Reply. */
    val events = mutableMapOf<String, MutableList<Any?>>()
    private var due = 0
    /** The last reply value per method, for a script's "$method.key" arguments. */
    private val replies = mutableMapOf<String, Any?>()

    init {
        val app = RuntimeEnvironment.getApplication()
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 500_000, 500_000)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        // A pass-through H.264 decoder (Constrained Baseline), so a small MP4 renders to the surface.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("host.avc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    profile = CodecProfileLevel.AVCProfileConstrainedBaseline
                    level = CodecProfileLevel.AVCLevel31
                }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                .build())
            .build())
        ShadowMediaCodec.addDecoder("host.avc.decoder", ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val activity: MainActivity get() = controller.get()
    private val dart: DartExecutor get() = activity.flutterEngine!!.dartExecutor

    /** Sends a method call without waiting, as Dart does; onReply runs when the reply comes. */
    fun send(channel: String, method: String, args: Any? = null, onReply: (Reply) -> Unit = {}) {
        due++
        dart.sendToPlatform(channel, MethodCall(method, args)) { reply ->
            due--
            val result = reply as List<*>?
            val value = when {
                result == null -> Reply(null, implemented = false)
                result[0] == "error" -> Reply(result[3], result[1] as String?, result[2] as String?)
                else -> Reply(result[1])
            }
            replies[method] = value.value
            print?.invoke("< $channel ${method}: $value")
            onReply(value)
        }
    }

    /** Sends a method call and waits (bounded, letting clock time pass) for its reply. */
    fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 10_000): Reply {
        var reply: Reply? = null
        send(channel, method, args) { reply = it }
        waitFor(timeoutMs) { reply != null }
        return reply ?: error("no reply from $channel $method")
    }

    fun listen(channel: String, args: Any? = null) {
        val received = events.getOrPut(channel) { mutableListOf() }
        dart.setDartMessageHandler(channel) { message, _ ->
            val event = message as List<*>
            val value: Any? = when (event[0]) {
                "success" -> event[1]
                "error" -> Reply(event[3], event[1] as String?, event[2] as String?)
                else -> "end of stream"
            }
            received += value
            print?.invoke("~ $channel: ${if (value is Reply) value.toString() else json(value)}")
        }
        send(channel, "listen", args)
    }

    fun cancel(channel: String) {
        send(channel, "cancel")
        dart.setDartMessageHandler(channel, null)
    }

    /** Runs what is due on the main looper now, without moving the clock. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets ms of clock time pass in small steps, so other threads that wait on it can run. */
    fun pass(ms: Long) {
        var left = ms
        val started = System.nanoTime()
        while (left > 0) {
            val step = minOf(10L, left)
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
            Thread.sleep(1)
            left -= step
            if (realTime) Thread.sleep(maxOf(0L, ms - left - (System.nanoTime() - started) / 1_000_000))
        }
        idle()
    }

    /** Lets clock time pass until done() or timeoutMs of it has passed; true when done. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        var waited = 0L
        idle()
        while (!done() && waited < timeoutMs) {
            pass(10)
            waited += 10
        }
        return done()
    }

    /** Waits (bounded) for the replies still due. */
    fun finish(timeoutMs: Long = 10_000) = waitFor(timeoutMs) { due == 0 }

    /** One host action that a job reacts to. */
    fun act(verb: String, args: JSONObject) {
        when (verb) {
            "wait" -> pass(args.optLong("ms"))
            "trimMemory" -> activity.onTrimMemory(args.getInt("level"))
            "background" -> controller.pause()
            "foreground" -> controller.resume()
            // The process ends and the app starts again (event channels are to be listened to again).
            "restart" -> {
                controller.pause().stop().destroy()
                controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            }
            "crash" -> Thread({ throw IllegalStateException(args.optString("message", "host crash")) }, "host-crash").run { start(); join() }
            "acknowledgeDiagnostics" -> JSONArray(call(PLAYBACK, "readDiagnostics").value as String).let { read ->
                call(PLAYBACK, "acknowledgeDiagnostics", mapOf("ids" to (0 until read.length()).map { read.getJSONObject(it).getString("id") }))
            }
            // device verbs
            "mountVolume" -> mountVolume(true, args.optString("path"))
            "unmountVolume" -> mountVolume(false, args.optString("path"))
            "network" -> network(args.optString("transport", "none"), args.optString("ssid").ifEmpty { null })
            "answerPermission" -> answerPermission(args.getBoolean("granted"))
            // usb verbs
            "usbAttach" -> usbAttach(args.getString("device"))
            "usbDetach" -> usbDetach(args.getString("device"))
            "usbGrant" -> usbGrant(args.optBoolean("granted", true))
            // install verbs
            "installResult" -> installResult(args.getString("status"), args.optString("action").ifEmpty { null })
            else -> error("unknown host verb $verb")
        }
        print?.invoke("= $verb done")
    }

    // USB: ShadowUsbManager lists devices and keeps permissions but no record of requestPermission,
    // so the UsbManager's service is wrapped to keep the last request's device and PendingIntent.
    // A stick's folders lie under the system property usb.storage.root, by default
    // <java.io.tmpdir>/melsatix-usb.
    private var usbRequest: Pair<UsbDevice, PendingIntent>? = null
    private val usbManager: UsbManager by lazy {
        activity.getSystemService(UsbManager::class.java)!!.also { manager ->
            val service = ReflectionHelpers.getField<Any>(manager, "mService")
            val type = IUsbManager::class.java
            ReflectionHelpers.setField(manager, "mService",
                Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, params ->
                    if (method.name == "requestDevicePermission") {
                        usbRequest = params[0] as UsbDevice to params[2] as PendingIntent
                    }
                    method.invoke(service, *(params ?: emptyArray()))
                })
        }
    }

    private fun usbAttach(name: String) {
        if (System.getProperty("usb.storage.root") == null) {
            System.setProperty("usb.storage.root", File(System.getProperty("java.io.tmpdir"), "melsatix-usb").path)
        }
        val config = UsbConfiguration(1, "bulk only", 0x80, 50).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "mass storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)))
        }
        val device = UsbDevice.Builder(
            name, 0x0781, 0x5567, 0, 0, 0, "SanDisk", "Cruzer Blade", "1.00", arrayOf(config), "0001",
            false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
        activity.sendBroadcast(usbIntent(UsbManager.ACTION_USB_DEVICE_ATTACHED, device))
    }

    private fun usbDetach(name: String) {
        val device = usbManager.deviceList[name] ?: error("no USB device $name")
        shadowOf(usbManager).removeUsbDevice(device)
        activity.sendBroadcast(usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, device))
    }

    private fun usbGrant(granted: Boolean) {
        val (device, pending) = usbRequest ?: error("no USB permission request pending")
        usbRequest = null
        if (granted) usbManager.grantPermission(device) else shadowOf(usbManager).revokePermission(device, activity.packageName)
        pending.send(activity, 0, usbIntent(null, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    private fun usbIntent(action: String?, device: UsbDevice) =
        Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)

    /**
     * Answers the last package-installer session as the system would: its status intent
     * (pendingUserAction with a confirmation intent, success, or failure) to the committed status
     * receiver, or with another "action" straight to the app's receiver. Then prints what the host
     * saw: activities started, notifications shown, alarms set and the app's log lines.
     */
    private fun installResult(status: String, action: String?) {
        val app = RuntimeEnvironment.getApplication()
        val installer = app.packageManager.packageInstaller
        val id = installer.mySessions.maxOfOrNull { it.sessionId } ?: error("no package-installer session")
        val session = Shadow.extract<HostInstallerSession>(installer.openSession(id))
        val fillIn = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, when (status) {
            "pendingUserAction" -> PackageInstaller.STATUS_PENDING_USER_ACTION
            "success" -> PackageInstaller.STATUS_SUCCESS
            else -> PackageInstaller.STATUS_FAILURE
        })
        if (status == "pendingUserAction") {
            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            fillIn.putExtra(Intent.EXTRA_INTENT, confirm)
        }
        if (status == "failure") fillIn.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK")
        val logged = ShadowLog.getLogs().size
        if (action == null) session.statusReceiver!!.sendIntent(app, 0, fillIn, null, null)
        else app.sendBroadcast(fillIn.setAction(action).setClass(app, UpdateInstallStatusReceiver::class.java))
        idle()
        val print = print ?: return
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map {
            listOfNotNull(it.action, it.component?.shortClassName, "NEW_TASK".takeIf { _ -> it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 }).joinToString(" ")
        }.toList()
        val shown = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.notification.channelId }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map {
            "${shadowOf(it.operation).savedIntent.component?.shortClassName} in ${it.triggerAtMs - SystemClock.elapsedRealtime()} ms"
        }
        val logs = ShadowLog.getLogs().drop(logged).filter { it.tag.startsWith("MelsaTix") }.map { it.msg }
        // A success finishes its broadcast later (goAsync), from the launcher's onFinished.
        val receiver = shadowOf(app).registeredReceivers.first { it.broadcastReceiver is UpdateInstallStatusReceiver }.broadcastReceiver
        val finished = shadowOf(receiver).originalPendingResult?.let { Shadow.extract<ShadowBroadcastPendingResult>(it).future.isDone }
        val async = if (status == "success" && action == null) "; goAsync finished $finished" else ""
        val sha = MessageDigest.getInstance("SHA-256").digest(session.written.toByteArray()).joinToString("") { "%02x".format(it) }
        print("= session $id holds ${session.written.size()} bytes, sha256 ${sha.take(16)}; started $started; notifications $shown; alarms $alarms$async; log $logs")
    }

    /**
     * The removable volume that holds the app's external files folder (on the host folder path when
     * given), mounted or not, with the broadcast that goes with it. Under Robolectric
     * getExternalFilesDirs lists just that folder; ShadowEnvironment keys removability by the exact
     * folder and the state by a path prefix.
     */
    private fun mountVolume(mounted: Boolean, path: String) {
        val app = RuntimeEnvironment.getApplication()
        if (path.isNotEmpty()) ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(path))
        val files = app.getExternalFilesDirs(null).single()
        ShadowEnvironment.setExternalStorageRemovable(files, true)
        ShadowEnvironment.setExternalStorageState(files, if (mounted) Environment.MEDIA_MOUNTED else Environment.MEDIA_UNMOUNTED)
        val action = if (mounted) Intent.ACTION_MEDIA_MOUNTED else Intent.ACTION_MEDIA_UNMOUNTED
        app.sendBroadcast(Intent(action, Uri.fromFile(files)))
    }

    /** Connects Wi-Fi (with its ssid) or Ethernet, or disconnects ("none"), telling the callbacks. */
    private fun network(transport: String, ssid: String?) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val shadow = shadowOf(connectivity)
        val type = when (transport) {
            "wifi" -> ConnectivityManager.TYPE_WIFI
            "ethernet" -> ConnectivityManager.TYPE_ETHERNET
            else -> {
                val lost = connectivity.activeNetwork
                shadow.setActiveNetworkInfo(null)
                lost?.let { network -> shadow.networkCallbacks.forEach { it.onLost(network) } }
                return
            }
        }
        @Suppress("DEPRECATION")
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(
            if (type == ConnectivityManager.TYPE_WIFI) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_ETHERNET,
        )
        if (ssid != null) shadowOf(capabilities).setTransportInfo(WifiInfo.Builder().setSsid(ssid.toByteArray()).build())
        // The shadow tells the callbacks that match: onAvailable, then onCapabilitiesChanged.
        shadow.setNetworkCapabilities(network, capabilities)
    }

    /**
     * A "$method.key" string in a script's arguments stands for that key of the last reply to
     * method, as Dart hands a reply on (e.g. the batchId of stats.peekBatch).
     */
    private fun resolve(value: Any?): Any? = when {
        value is Map<*, *> -> value.mapValues { resolve(it.value) }
        value is List<*> -> value.map(::resolve)
        value is String && value.startsWith("$") ->
            (replies[value.substring(1).substringBeforeLast('.')] as? Map<*, *>)?.get(value.substringAfterLast('.'))
        else -> value
    }

    /** Answers the last permission request: grants or denies it and hands the result to the activity. */
    private fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: error("no permission request")
        val permissions = request.requestedPermissions
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (granted) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        print?.invoke("= request ${request.requestCode} for ${permissions.joinToString()}")
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The answer comes back as the result of the system's permission screen that the activity
        // started, so the activity also ends its request in progress and onRequestPermissionsResult runs.
        shadowOf(activity).receiveResult(
            activity.packageManager.buildRequestPermissionsIntent(permissions),
            Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result }),
        )
    }

    /** Runs one script line: {"call"...}, {"listen"...}, {"cancel"...} or {"host"...}. */
    fun run(line: JSONObject) {
        when {
            line.has("call") -> send(line.getString("call"), line.getString("method"), resolve(fromJson(line.opt("args"))))
            line.has("listen") -> listen(line.getString("listen"), fromJson(line.opt("args")))
            line.has("cancel") -> cancel(line.getString("cancel"))
            line.has("host") -> act(line.getString("host"), line)
            else -> error("unknown line $line")
        }
        idle()
    }

    companion object {
        private const val PLAYBACK = "melsatix/playback_engine"

        /** JSON as Dart's codec hands it over: Map, List, Integer/Long/Double, String, null. */
        fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }

        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> JSONObject.wrap(value)?.toString() ?: value.toString()
        }
    }
}
