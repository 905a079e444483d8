/*
 * Links a UsbMassStorageReader to Dart. The method channel offers discovery, permission,
 * bootstrap-folder lookup, file reads and one background file copy at a time, and the event
 * channel streams copy progress to the current listener. The copy thread and a main-thread
 * watchdog share a Copy record. Every 200 ms the watchdog checks it, and on a stall or overall
 * timeout it records the reason and asks the reader to cancel. Copy progress and the copy's reply
 * are posted to the main looper, where activeCopy is also cleared.
 */
package ir.melsatix.tv.storage

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.concurrent.thread

class UsbBootstrapChannel(private val reader: UsbMassStorageReader) :
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {
    private lateinit var methods: MethodChannel
    private lateinit var events: EventChannel
    private var sink: EventChannel.EventSink? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null while a copy runs. The watchdog and cancelCopy read it, and only one copy may hold
     * it at a time.
     */
    @Volatile private var activeCopy: Copy? = null

    /**
     * Shared by the copy thread, which writes progress, and the watchdog, cancelCopy and release,
     * which set the stop fields. The mutable fields are volatile so each side sees the others'
     * writes.
     */
    private class Copy(
        val startedAtMs: Long,
        val stallTimeoutMs: Long,
        val hardTimeoutMs: Long,
    ) {
        @Volatile var cancelRequested = false
        @Volatile var watchdogReason: String? = null
        @Volatile var copiedBytes = 0L
        /**
         * Starts at the start time, so a copy that never reports progress is judged only from its
         * start.
         */
        @Volatile var lastProgressAtMs = startedAtMs
    }

    fun register(engine: FlutterEngine) {
        methods = MethodChannel(engine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
        events = EventChannel(engine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
        methods.setMethodCallHandler(this)
        events.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Both are read for every method and are empty when absent, though only some methods use
        // them.
        val token = call.argument<String>("token").orEmpty()
        val relativePath = call.argument<String>("relativePath").orEmpty()
        try {
            when (call.method) {
                "isSupported" -> result.success(reader.isSupported())
                "discoverDevices" -> result.success(
                    reader.discoverDevices().map {
                        mapOf("id" to it.id, "label" to it.label, "permissionGranted" to it.permissionGranted)
                    },
                )
                "requestPermission" -> {
                    // The reader answers at once when permission is already there, later when the
                    // grant arrives, or not at all when it returns false.
                    var replied = false
                    // The flag lets the reply go out once, even if the reader calls back more than
                    // once or calls back after returning false.
                    val reply = { granted: Boolean ->
                        if (!replied) {
                            replied = true
                            result.success(granted)
                        }
                    }
                    if (!reader.requestPermission(call.argument<String>("deviceId").orEmpty(), reply)) reply(false)
                }
                "findBootstrapFolder" -> result.success(
                    reader.findBootstrapFolder(call.argument<String>("deviceId").orEmpty()).map {
                        mapOf(
                            "token" to it.token,
                            "deviceId" to it.deviceId,
                            "partitionIndex" to it.partitionIndex,
                            "label" to it.label,
                            "valid" to it.valid,
                            "reasonCode" to it.reasonCode,
                        )
                    },
                )
                "readTextFile" -> result.success(
                    reader.readTextFile(
                        token,
                        relativePath,
                        call.argument<Number>("maxBytes")?.toLong() ?: DEFAULT_MAX_TEXT_BYTES,
                    ),
                )
                "inspectFile" -> {
                    val info = reader.inspectFile(token, relativePath)
                    result.success(
                        mapOf(
                            "exists" to info.exists,
                            "actualBytes" to info.actualBytes,
                            "caseMismatch" to info.caseMismatch,
                            "reasonCode" to info.reasonCode,
                        ),
                    )
                }
                "isTokenConnected" -> result.success(reader.isTokenConnected(token))
                "copyFile" -> copyFile(call, token, relativePath, result)
                "cancelCopy" -> {
                    // The flag is set before the reader is cancelled, so the copy's stop check and
                    // its failure reason both see a user cancel. The reply tells whether any copy
                    // was running.
                    val copy = activeCopy
                    copy?.cancelRequested = true
                    if (copy != null) reader.cancelActiveCopy()
                    result.success(copy != null)
                }
                "release" -> {
                    release()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (error: IllegalStateException) {
            // The reader's failures carry their reason code as the message.
            result.error(error.message ?: "io_error", error.message, null)
        } catch (error: Exception) {
            result.error("io_error", error.message, null)
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    /** Ends a running copy and a pending permission request, and closes the opened devices. */
    fun release() {
        // Marks a running copy cancelled, so its stop check returns true and usbCopyFailureReason
        // is told it was cancelled.
        activeCopy?.cancelRequested = true
        reader.release()
    }

    fun dispose() {
        // Must follow register: both channels are lateinit and throw if never assigned.
        methods.setMethodCallHandler(null)
        events.setStreamHandler(null)
        // Called after both handlers are cleared, so no new call can start a copy while the reader
        // is released.
        release()
        sink = null
    }

    private fun copyFile(call: MethodCall, token: String, relativePath: String, result: MethodChannel.Result) {
        // The reader has one active copy at a time.
        if (activeCopy != null) {
            result.error("usb_copy_busy", "A copy is already running", null)
            return
        }
        val destination = File(call.argument<String>("destinationPath").orEmpty())
        // Defaults to 0 when absent. It is checked by validateUsbCopyLengths and sent back in
        // every progress event.
        val expectedBytes = call.argument<Number>("expectedBytes")?.toLong() ?: 0L
        val copy = Copy(
            SystemClock.elapsedRealtime(),
            call.argument<Number>("stallTimeoutMs")?.toLong() ?: DEFAULT_STALL_TIMEOUT_MS,
            call.argument<Number>("hardTimeoutMs")?.toLong() ?: DEFAULT_HARD_TIMEOUT_MS,
        )
        // Set before the watchdog starts, because each check stops as soon as activeCopy is not
        // this copy.
        activeCopy = copy
        watch(copy)
        thread(name = "MelsaTixUsbCopy") {
            var copied = 0L
            // The failure's message for usbCopyFailureReason, and the message to reply.
            val failure = try {
                copied = reader.copyFileToAppStorage(
                    token,
                    relativePath,
                    destination,
                    { copy.cancelRequested || copy.watchdogReason != null },
                ) { bytes ->
                    if (isIncreasingUsbCopyProgress(copy.copiedBytes, bytes)) {
                        copy.copiedBytes = bytes
                        copy.lastProgressAtMs = SystemClock.elapsedRealtime()
                    }
                    main.post {
                        emit(
                            mapOf(
                                "event" to "progress",
                                "token" to token,
                                "relativePath" to relativePath,
                                "copiedBytes" to bytes,
                                "expectedBytes" to expectedBytes,
                            ),
                        )
                    }
                }
                // A non-null result is a failure message with no separate error text, so the
                // pair's second part is null. A null result means the copy passed.
                validateUsbCopyLengths(copied, expectedBytes, destination.exists(), destination.length())
                    ?.let { it to null }
            } catch (error: Exception) {
                // A copy the watchdog stopped fails with whatever closing the streams threw, so
                // its own reason stands in for that message.
                (copy.watchdogReason ?: error.message.orEmpty()) to error.message
            }
            // reason is null only when there was no failure. Whether the token is still connected
            // is checked now, after the copy has ended.
            val reason = failure?.let {
                usbCopyFailureReason(it.first, copy.cancelRequested, !reader.isTokenConnected(token))
            }
            main.post {
                // Cleared on main before the reply, so a copyFile sent from the reply handler is
                // not refused as busy.
                activeCopy = null
                if (reason == null) {
                    result.success(copied)
                } else {
                    // The error message prefers the thrown message and falls back to the failure's
                    // first part.
                    result.error(reason, failure.second ?: failure.first, null)
                }
            }
        }
    }

    private fun watch(copy: Copy) {
        // Each check reposts itself only when the decision is NONE, so the checks stop after a
        // verdict or once the copy has ended.
        main.postDelayed({
            // Identity, not equality: a finished copy, or a newer one, ends this chain of checks.
            if (activeCopy !== copy) return@postDelayed
            val decision = usbCopyWatchdogDecision(
                SystemClock.elapsedRealtime(),
                copy.startedAtMs,
                copy.lastProgressAtMs,
                copy.stallTimeoutMs,
                copy.hardTimeoutMs,
            )
            when (decision) {
                UsbCopyWatchdogDecision.NONE -> watch(copy)
                UsbCopyWatchdogDecision.STALLED -> copy.watchdogReason = "usb_copy_stalled"
                UsbCopyWatchdogDecision.HARD_TIMEOUT -> copy.watchdogReason = "usb_copy_timeout"
            }
            // Besides making the stop check true, a verdict asks the reader to cancel directly.
            if (copy.watchdogReason != null) reader.cancelActiveCopy()
        }, WATCHDOG_INTERVAL_MS)
    }

    /**
     * Errors from the sink are swallowed, so a failed emit never fails the copy.
     */
    private fun emit(value: Map<String, Any?>) {
        try {
            sink?.success(value)
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val METHOD_CHANNEL = "melsatix/usb_bootstrap"
        private const val EVENT_CHANNEL = "melsatix/usb_bootstrap/events"
        private const val DEFAULT_MAX_TEXT_BYTES = 1024L * 1024L
        private const val DEFAULT_STALL_TIMEOUT_MS = 30_000L
        /**
         * 30 minutes.
         */
        private const val DEFAULT_HARD_TIMEOUT_MS = 30L * 60_000L
        /**
         * A verdict arrives at most one interval after usbCopyWatchdogDecision would first return
         * it.
         */
        private const val WATCHDOG_INTERVAL_MS = 200L
    }
}
