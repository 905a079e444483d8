/*
 * Declares the operations for working with USB mass-storage devices: discovery, permission
 * requests, finding bootstrap folders, and reading, inspecting or copying files addressed by a
 * token and relative path. A copy takes a cancellation check and a byte-progress callback, may
 * throw IOException and returns a Long; cancelActiveCopy stops the running copy and release ends
 * use.
 */
package ir.melsatix.tv.storage

import java.io.File
import java.io.IOException

interface UsbMassStorageReader {
    fun isSupported(): Boolean

    fun discoverDevices(): List<UsbMassStorageDeviceInfo>

    fun requestPermission(deviceId: String, callback: (Boolean) -> Unit): Boolean

    fun findBootstrapFolder(deviceId: String): List<UsbHostBootstrapFolder>

    fun readTextFile(token: String, relativePath: String, maxBytes: Long): String?

    fun isTokenConnected(token: String): Boolean

    fun inspectFile(token: String, relativePath: String): UsbHostPathInfo

    @Throws(IOException::class)
    fun copyFileToAppStorage(
        token: String,
        relativePath: String,
        destination: File,
        isCancelled: () -> Boolean,
        onProgress: (Long) -> Unit,
    ): Long

    fun cancelActiveCopy()

    fun release()
}
