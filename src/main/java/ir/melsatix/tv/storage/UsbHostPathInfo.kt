/*
 * Reports whether a path exists, its size in bytes, any case mismatch and a reason code.
 */
package ir.melsatix.tv.storage

data class UsbHostPathInfo(
    val exists: Boolean,
    val actualBytes: Long,
    val caseMismatch: Boolean,
    val reasonCode: String?,
)
