/*
 * Holds a possibly null looked-up value together with the kind of name match.
 */
package ir.melsatix.tv.storage

data class UsbChildMatch<T>(
    val value: T?,
    val kind: UsbChildMatchKind,
)
