/*
 * Bridges removable storage to Flutter: register creates the method and event channels on the
 * engine's messenger, makes this object the handler for both, and starts listening for media and
 * USB broadcasts. The volume list is rebuilt by volumes() on every call, every broadcast and every
 * new listener, and is never cached. Broadcasts and the first snapshot reach Dart through the one
 * sink set in onListen. dispose detaches the handlers and the receiver, and it needs register to
 * have run first.
 */
package ir.melsatix.tv.storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class UsbMediaVaultChannel(private val context: Context) :
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {
    private lateinit var methods: MethodChannel
    private lateinit var events: EventChannel
    /**
     * Holds the current Dart listener; while it is null, emit drops events.
     */
    private var sink: EventChannel.EventSink? = null
    /**
     * Stops the receiver from being registered twice, and lets dispose unregister only after a
     * registration.
     */
    private var receiverRegistered = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            // Every broadcast sends a fresh volume list, so Dart can replace its state instead of
            // patching it. Actions not named below are reported as "changed".
            emit(
                mapOf(
                    "event" to when (intent?.action) {
                        Intent.ACTION_MEDIA_MOUNTED,
                        ACTION_USB_DEVICE_ATTACHED,
                        -> "attached"
                        Intent.ACTION_MEDIA_UNMOUNTED,
                        Intent.ACTION_MEDIA_EJECT,
                        Intent.ACTION_MEDIA_BAD_REMOVAL,
                        ACTION_USB_DEVICE_DETACHED,
                        -> "detached"
                        else -> "changed"
                    },
                    "volumes" to volumes(),
                ),
            )
        }
    }

    fun register(engine: FlutterEngine) {
        methods = MethodChannel(engine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
        events = EventChannel(engine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
        methods.setMethodCallHandler(this)
        events.setStreamHandler(this)
        registerReceiver()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "listVolumes" -> result.success(volumes())
            "ensureVault" -> {
                val volumeId = call.argument<String>("volumeId")
                // The id is matched against the live list, so a volume removed since listVolumes
                // gives null. A missing volumeId also gives null, because every id is a non-null
                // path.
                val root = volumes().firstOrNull { it["id"] == volumeId }?.get("rootPath") as? String
                if (root == null) {
                    result.success(null)
                    return
                }
                val vault = File(root, VAULT_DIRECTORY)
                // An existing vault is reused. A failed mkdirs, a plain file with that name or a
                // read-only directory makes the call answer null instead of an error.
                if ((vault.exists() || vault.mkdirs()) && vault.isDirectory && vault.canWrite()) {
                    result.success(vault.absolutePath)
                } else {
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
        // A new listener gets the current volumes at once and need not wait for the next mount or
        // attach.
        emit(mapOf("event" to "snapshot", "volumes" to volumes()))
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun dispose() {
        methods.setMethodCallHandler(null)
        events.setStreamHandler(null)
        if (receiverRegistered) {
            // Unregistering can throw if the receiver is already gone. The flag is cleared either
            // way.
            try {
                context.unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
            receiverRegistered = false
        }
        sink = null
    }

    private fun emit(value: Map<String, Any?>) {
        // A failed send is swallowed, so it does not propagate out of onReceive.
        try {
            sink?.success(value)
        } catch (_: Exception) {
        }
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        val mediaFilter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            // Media broadcasts carry a file URI, and a filter with no data scheme does not match
            // intents that have data.
            addDataScheme("file")
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            mediaFilter,
            ContextCompat.RECEIVER_EXPORTED,
        )
        // USB device broadcasts carry no data URI, so they need their own filter without the file
        // scheme. Both filters feed the same receiver.
        val usbFilter = IntentFilter().apply {
            addAction(ACTION_USB_DEVICE_ATTACHED)
            addAction(ACTION_USB_DEVICE_DETACHED)
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            usbFilter,
            ContextCompat.RECEIVER_EXPORTED,
        )
        receiverRegistered = true
    }

    @Suppress("DEPRECATION")
    private fun volumes(): List<Map<String, Any?>> {
        // getExternalFilesDirs gives the app's own directory on each volume, with null for volumes
        // that are unavailable. Only removable, mounted entries that can be created, read and
        // written are kept, and each path serves as its id. A device with internal storage and one
        // mounted stick yields a single entry.
        return context.getExternalFilesDirs(null).mapNotNull { root ->
            if (root == null ||
                !Environment.isExternalStorageRemovable(root) ||
                Environment.getExternalStorageState(root) != Environment.MEDIA_MOUNTED
            ) {
                return@mapNotNull null
            }
            if ((!root.exists() && !root.mkdirs()) || !root.isDirectory || !root.canRead() || !root.canWrite()) {
                return@mapNotNull null
            }
            mapOf(
                "id" to root.absolutePath,
                "rootPath" to root.absolutePath,
                "label" to "USB storage",
            )
        }
    }

    companion object {
        private const val METHOD_CHANNEL = "melsatix/usb_media_vault"
        private const val EVENT_CHANNEL = "melsatix/usb_media_vault/events"
        private const val ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED"
        private const val ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED"
        const val VAULT_DIRECTORY = "MELSATIX_MEDIA_VAULT"
    }
}
