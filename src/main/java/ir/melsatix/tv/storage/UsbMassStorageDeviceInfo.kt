/*
 * Identifies a USB mass-storage device by ID and label, along with its permission state.
 */
package ir.melsatix.tv.storage

data class UsbMassStorageDeviceInfo(
    val id: String,
    val label: String,
    val permissionGranted: Boolean,
)
