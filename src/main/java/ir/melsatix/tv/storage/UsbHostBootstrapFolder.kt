/*
 * Describes one bootstrap folder candidate on a device partition, with validity and reason code.
 */
package ir.melsatix.tv.storage

data class UsbHostBootstrapFolder(
    val token: String,
    val deviceId: String,
    val partitionIndex: Int,
    val label: String,
    val valid: Boolean,
    val reasonCode: String?,
)
