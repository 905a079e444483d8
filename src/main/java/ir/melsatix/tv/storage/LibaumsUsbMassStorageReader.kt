/*
 * Reads files for a bootstrap import from USB mass storage devices through libaums. It finds
 * attached devices, asks the user for USB permission, opens and caches devices, and resolves paths
 * under a fixed top folder on each partition. One broadcast receiver, registered at construction,
 * handles both the permission answer and device detach, and shares the pending callback and
 * active-copy fields with the public methods. findBootstrapFolder returns one token per partition,
 * which callers pass with a relative path to readTextFile, inspectFile or copyFileToAppStorage. A
 * detach or cancelActiveCopy can stop a running copy by closing its streams, and release tears
 * everything down.
 */
package ir.melsatix.tv.storage

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import me.jahnen.libaums.core.UsbMassStorageDevice
import me.jahnen.libaums.core.fs.UsbFile
import me.jahnen.libaums.core.fs.UsbFileInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class LibaumsUsbMassStorageReader(
    private val context: Context,
) : UsbMassStorageReader {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Initialized devices keyed by device name; entries are removed and closed on detach, when
     * openDevice finds the device gone or unpermitted, and on release.
     */
    private val opened = ConcurrentHashMap<String, UsbMassStorageDevice>()
    /**
     * Holds at most one pending permission request; requestPermission refuses a second while this
     * is set.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null
    private var requestedDeviceId: String? = null
    /**
     * These four fields are volatile because the copying thread writes them while the receiver
     * thread or cancelActiveCopy reads them and closes the streams.
     */
    @Volatile private var activeInput: Closeable? = null
    @Volatile private var activeOutput: Closeable? = null
    @Volatile private var activeDeviceId: String? = null
    @Volatile private var detachedDuringActiveCopy: Boolean = false

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    val device = usbDeviceFromIntent(intent) ?: return
                    // Ignores answers for any device other than the one currently requested.
                    if (device.deviceName != requestedDeviceId) return
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    // Pending state is cleared before the callback runs, so the callback itself
                    // can start a new request.
                    requestedDeviceId = null
                    permissionCallback?.let { callback ->
                        permissionCallback = null
                        callback(granted)
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = usbDeviceFromIntent(intent) ?: return
                    val deviceId = device.deviceName
                    // Dropping the cached entry makes the next openDevice call init the device
                    // again if it returns.
                    opened.remove(deviceId)?.let { massDevice ->
                        try { massDevice.close() } catch (_: Exception) {}
                    }
                    // Unblock a running copy from the device that just went away.
                    if (activeDeviceId == deviceId) {
                        // The flag is set before the streams are closed so the copy loop reports
                        // usb_disconnected instead of rethrowing the raw read error.
                        detachedDuringActiveCopy = true
                        cancelActiveCopy()
                    }
                    // A permission request still pending for the removed device is answered with
                    // false.
                    if (requestedDeviceId == deviceId) {
                        requestedDeviceId = null
                        permissionCallback?.let { callback ->
                            permissionCallback = null
                            callback(false)
                        }
                    }
                }
            }
        }
    }

    init {
        // Registration happens at construction, so release must be called to unregister the
        // receiver.
        ContextCompat.registerReceiver(
            context,
            permissionReceiver,
            IntentFilter().apply {
                addAction(ACTION_USB_PERMISSION)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun isSupported(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)

    /**
     * Permission status is read live for each device; no device is opened here.
     */
    override fun discoverDevices(): List<UsbMassStorageDeviceInfo> =
        devices().map { massDevice ->
            UsbMassStorageDeviceInfo(
                massDevice.usbDevice.deviceName,
                massDevice.usbDevice.productName ?: "USB Mass Storage",
                usbManager.hasPermission(massDevice.usbDevice),
            )
        }

    /**
     * Returns true if permission is already held, in which case the callback runs synchronously,
     * or if the system request was sent. Returns false if the device is absent, another request is
     * pending or the request call throws.
     */
    override fun requestPermission(deviceId: String, callback: (Boolean) -> Unit): Boolean {
        val massDevice = devices().firstOrNull { it.usbDevice.deviceName == deviceId } ?: return false
        if (usbManager.hasPermission(massDevice.usbDevice)) {
            callback(true)
            return true
        }
        // Only one permission request may be pending at a time.
        if (permissionCallback != null) return false
        permissionCallback = callback
        requestedDeviceId = deviceId
        // FLAG_MUTABLE is needed from Android S on because the system adds the device and granted
        // extras to this intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val permissionIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            flags,
        )
        return try {
            usbManager.requestPermission(massDevice.usbDevice, permissionIntent)
            true
        } catch (_: Exception) {
            // Clearing the pending state on failure keeps later requests from being refused.
            permissionCallback = null
            requestedDeviceId = null
            false
        }
    }

    /**
     * Returns one entry per partition, valid or not. The list is empty when the device is missing,
     * lacks permission or fails to init.
     */
    override fun findBootstrapFolder(deviceId: String): List<UsbHostBootstrapFolder> {
        val massDevice = openDevice(deviceId) ?: return emptyList()
        return massDevice.partitions.mapIndexed { index, partition ->
            // Tokens have the form "<deviceId>|<partitionIndex>".
            val token = "$deviceId|$index"
            // The index in the token is the position in partitions, which resolve looks up again
            // with getOrNull.
            val root = partition.fileSystem.rootDirectory
            val readyFolder = child(root, EXPECTED_FOLDER)
            val invalidReason = validate(readyFolder)
            UsbHostBootstrapFolder(
                token,
                deviceId,
                index,
                massDevice.usbDevice.productName ?: "USB Mass Storage",
                invalidReason == null,
                invalidReason,
            )
        }
    }

    override fun readTextFile(
        token: String,
        relativePath: String,
        maxBytes: Long,
    ): String {
        val file = resolve(token, relativePath)
            ?: throw IllegalStateException("usb_source_file_missing")
        // Size limits are checked before the whole file is read into memory; with maxBytes 65536,
        // a 70000-byte file throws manifest_invalid.
        if (file.isDirectory || file.length <= 0L || file.length > maxBytes) throw IllegalStateException("manifest_invalid")
        return UsbFileInputStream(file).use { it.readBytes().toString(StandardCharsets.UTF_8) }
    }

    override fun inspectFile(
        token: String,
        relativePath: String,
    ): UsbHostPathInfo {
        // Set through the callback when any path segment, the top folder included, matched only by
        // ignoring case.
        var caseMismatchFound = false
        return try {
            val file = resolve(token, relativePath) { caseMismatchFound = true }
            if (file == null || file.isDirectory) {
                UsbHostPathInfo(
                    false,
                    0L,
                    caseMismatchFound,
                    "usb_physical_file_missing",
                )
            } else {
                UsbHostPathInfo(
                    true,
                    file.length,
                    caseMismatchFound,
                    null,
                )
            }
        } catch (error: IllegalStateException) {
            // Errors from resolve, such as an unsafe path or an ambiguous case match, become a
            // result instead of an exception; the case flag is reported as false here.
            UsbHostPathInfo(false, 0L, false, error.message ?: "io_error")
        }
    }

    @Throws(IOException::class)
    override fun copyFileToAppStorage(
        token: String,
        relativePath: String,
        destination: File,
        isCancelled: () -> Boolean,
        onProgress: (Long) -> Unit,
    ): Long {
        val deviceId = deviceIdFromToken(token) ?: throw IllegalStateException("usb_device_not_found")
        if (!isDeviceConnected(deviceId)) throw IllegalStateException("usb_disconnected")
        // When resolve returns null, connection is checked again to tell a missing file apart from
        // a device that went away.
        val source = resolve(token, relativePath)
            ?: throw IllegalStateException(
                if (isDeviceConnected(deviceId)) "usb_source_file_missing" else "usb_disconnected",
            )
        if (source.isDirectory) throw IllegalStateException("usb_source_file_missing")
        destination.parentFile?.mkdirs()
        // The active fields are set before reading starts so a detach during the copy can find and
        // close these streams.
        activeDeviceId = deviceId
        detachedDuringActiveCopy = false
        val input = UsbFileInputStream(source)
        activeInput = input
        try {
            // Opening with append false overwrites any existing destination file.
            FileOutputStream(destination, false).use { output ->
                activeOutput = output
                val buffer = ByteArray(1024 * 1024)
                var bytesCopied = 0L
                // Cancellation and interrupt are checked before each read of up to one MiB.
                while (!isCancelled() && !Thread.currentThread().isInterrupted) {
                    val read = try {
                        input.read(buffer)
                    } catch (error: Exception) {
                        // Closing the stream from another thread makes a blocked read fail; this
                        // sorts that failure into cancellation, disconnect or a plain error.
                        if (isCancelled() || Thread.currentThread().isInterrupted) {
                            throw CancellationException("usb_copy_cancelled")
                        }
                        if (detachedDuringActiveCopy || !isDeviceConnected(deviceId)) {
                            throw IllegalStateException("usb_disconnected", error)
                        } else throw error
                    }
                    // End of stream: flush and fsync so the returned byte count is on disk before
                    // the caller uses it.
                    if (read < 0) {
                        output.flush()
                        output.fd.sync()
                        return bytesCopied
                    }
                    // Nothing available yet; wait briefly before reading again.
                    if (read == 0) {
                        SystemClock.sleep(10)
                        continue
                    }
                    output.write(buffer, 0, read)
                    bytesCopied += read
                    onProgress(bytesCopied)
                }
                // Reached only when the loop stops because of cancellation or interrupt.
                throw CancellationException("usb_copy_cancelled")
            }
        } catch (error: Exception) {
            // Cancellation passes through unchanged; any other error, including the ones raised
            // inside the loop, becomes usb_disconnected if the device was detached or is no longer
            // connected.
            if (error is CancellationException) throw error
            if (!detachedDuringActiveCopy && isDeviceConnected(deviceId)) throw error
            throw IllegalStateException("usb_disconnected", error)
        } finally {
            // Clearing the shared fields keeps a later detach from closing streams that belong to
            // a finished copy; input is closed here because it is not inside a use block.
            activeInput = null
            activeOutput = null
            activeDeviceId = null
            detachedDuringActiveCopy = false
            try { input.close() } catch (_: Exception) {}
        }
    }

    override fun isTokenConnected(token: String): Boolean {
        val deviceId = deviceIdFromToken(token) ?: return false
        return isDeviceConnected(deviceId)
    }

    /**
     * Can be called from another thread than the copy; closing the streams makes the copy's
     * pending read or write fail, and the loop then reports cancellation or disconnect.
     */
    override fun cancelActiveCopy() {
        try { activeInput?.close() } catch (_: Exception) {}
        try { activeOutput?.close() } catch (_: Exception) {}
        activeInput = null
        activeOutput = null
    }

    /**
     * A pending permission callback is answered with false before the devices are closed and the
     * receiver is unregistered.
     */
    override fun release() {
        cancelActiveCopy()
        permissionCallback?.let { callback ->
            permissionCallback = null
            callback(false)
        }
        requestedDeviceId = null
        opened.values.forEach { device -> try { device.close() } catch (_: Exception) {} }
        opened.clear()
        try { context.unregisterReceiver(permissionReceiver) } catch (_: Exception) {}
    }

    private fun devices(): Array<UsbMassStorageDevice> =
        if (isSupported()) UsbMassStorageDevice.getMassStorageDevices(context) else emptyArray()

    /**
     * Returns the cached device when present; otherwise it inits the device on first use. On init
     * failure it closes the device and returns null without caching it.
     */
    private fun openDevice(deviceId: String): UsbMassStorageDevice? {
        val massDevice = devices().firstOrNull { it.usbDevice.deviceName == deviceId }
        if (massDevice == null || !usbManager.hasPermission(massDevice.usbDevice)) {
            // A cached entry for a device that is gone or has lost permission is closed and
            // dropped.
            opened.remove(deviceId)?.let { device -> try { device.close() } catch (_: Exception) {} }
            return null
        }
        opened[deviceId]?.let { return it }
        return try {
            massDevice.init()
            opened[deviceId] = massDevice
            massDevice
        } catch (_: Exception) {
            try { massDevice.close() } catch (_: Exception) {}
            null
        }
    }

    private fun deviceIdFromToken(token: String): String? {
        // Splits at the last separator, so "a|b|2" yields "a|b". A token with no separator, or one
        // that starts with it, yields null.
        val separator = token.lastIndexOf('|')
        if (separator <= 0) return null
        return token.substring(0, separator).takeIf { it.isNotBlank() }
    }

    private fun isDeviceConnected(deviceId: String): Boolean {
        // Connected means the device is in the system device list and this app holds permission
        // for it.
        val device = usbManager.deviceList.values.firstOrNull { it.deviceName == deviceId } ?: return false
        return usbManager.hasPermission(device)
    }

    private fun resolve(
        token: String,
        relativePath: String,
        onCaseMismatch: () -> Unit = {},
    ): UsbFile? {
        // An unsafe path throws instead of returning null, so callers see unsafe_relative_path.
        if (!isSafeUsbRelativePath(relativePath)) throw IllegalStateException("unsafe_relative_path")
        val separator = token.lastIndexOf('|')
        if (separator <= 0) return null
        val deviceId = token.substring(0, separator)
        val partitionIndex = token.substring(separator + 1).toIntOrNull() ?: return null
        val massDevice = openDevice(deviceId) ?: return null
        val partition = massDevice.partitions.getOrNull(partitionIndex) ?: return null
        // Every path is rooted at EXPECTED_FOLDER on the partition, so "data/x.bin" resolves to
        // EXPECTED_FOLDER/data/x.bin.
        var current: UsbFile = child(
            partition.fileSystem.rootDirectory,
            EXPECTED_FOLDER,
            onCaseMismatch,
        ) ?: return null
        // A missing segment returns null and an ambiguous one throws from child.
        relativePath.split('/').forEach { name ->
            current = child(current, name, onCaseMismatch) ?: return null
        }
        return current
    }

    /**
     * Returns null when the folder is valid, otherwise a reason code. It checks, in order: the
     * folder itself, the READY file contents, then that the manifest exists and is a non-empty
     * file.
     */
    private fun validate(root: UsbFile?): String? {
        if (root == null || !root.isDirectory) return "usb_bootstrap_folder_not_found"
        return try {
            val ready = child(root, "READY") ?: return "folder_invalid"
            // trimEnd accepts a trailing newline after the expected marker.
            val text = UsbFileInputStream(ready).use { it.readBytes().toString(StandardCharsets.UTF_8).trimEnd() }
            if (text != EXPECTED_READY) return "folder_invalid"
            val manifest = child(root, "bootstrap-manifest.json") ?: return "manifest_invalid"
            if (manifest.isDirectory || manifest.length <= 0L) return "manifest_invalid"
            null
        } catch (_: Exception) {
            "io_error"
        }
    }

    private fun child(
        parent: UsbFile,
        name: String,
        onCaseMismatch: () -> Unit = {},
    ): UsbFile? {
        // An exact name returns that entry. A match that differs only by case reports it and
        // returns the entry. Several candidates throw, and no match gives null.
        val match = parent.listFiles().asIterable()
            .findUniqueUsbChild(name) { it.name }
        return when (match.kind) {
            UsbChildMatchKind.EXACT -> match.value
            UsbChildMatchKind.CASE_MISMATCH -> {
                onCaseMismatch()
                Log.w(
                    TAG,
                    "USB_PATH_CASE_MISMATCH requested=$name actual=${match.value?.name}",
                )
                match.value
            }
            UsbChildMatchKind.AMBIGUOUS -> {
                throw IllegalStateException("usb_path_case_ambiguous")
            }
            UsbChildMatchKind.MISSING -> null
        }
    }

    private fun usbDeviceFromIntent(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    companion object {
        private const val ACTION_USB_PERMISSION = "ir.melsatix.tv.USB_BOOTSTRAP_PERMISSION"
        private const val EXPECTED_FOLDER = "MELSATIX_BOOTSTRAP"
        private const val EXPECTED_READY = "MELSATIX_BOOTSTRAP_V1"
        private const val TAG = "MelsaTixUsbBootstrap"
    }
}
