/*
 * Results a copy watchdog can report: nothing, a stall, or a hard timeout.
 */
package ir.melsatix.tv.storage

enum class UsbCopyWatchdogDecision {
    NONE,
    STALLED,
    HARD_TIMEOUT,
}
