/*
 * Stateless helpers for a USB copy job. They check relative paths, pick a child entry by name,
 * compare copied lengths, decide watchdog timeouts and map failures to reason codes. Callers
 * supply clocks, sizes and names.
 */
package ir.melsatix.tv.storage

fun usbCopyFailureReason(
    message: String,
    cancelled: Boolean,
    disconnected: Boolean,
): String {
    val value = message.lowercase()
    // The cancelled flag beats everything, then the disconnected flag. Message codes are matched
    // as lowercase substrings in this order, so "IOException: Permission denied" becomes
    // "permission_denied" and unmatched text falls back to "io_error".
    return when {
        cancelled -> "usb_copy_cancelled"
        disconnected || value.contains("usb_disconnected") -> "usb_disconnected"
        value.contains("usb_source_file_missing") -> "usb_source_file_missing"
        value.contains("usb_source_size_mismatch") -> "usb_source_size_mismatch"
        value.contains("usb_source_file_empty") -> "usb_source_file_empty"
        value.contains("usb_destination_size_mismatch") -> "usb_destination_size_mismatch"
        value.contains("usb_path_case_ambiguous") -> "usb_path_case_ambiguous"
        value.contains("usb_copy_cancelled") -> "usb_copy_cancelled"
        value.contains("usb_copy_timeout") -> "usb_copy_timeout"
        value.contains("usb_copy_stalled") -> "usb_copy_stalled"
        value.contains("permission") -> "permission_denied"
        else -> "io_error"
    }
}

fun validateUsbCopyLengths(
    copiedBytes: Long,
    expectedBytes: Long,
    destinationExists: Boolean,
    destinationBytes: Long,
): String? {
    // An expectedBytes of zero or less means the source size is unknown and skips the source
    // check. Copied 100, expected 0, destination 90 returns "usb_destination_size_mismatch";
    // 100/100/100 returns null.
    if (copiedBytes <= 0L) return "usb_source_file_empty"
    if (expectedBytes > 0L && copiedBytes != expectedBytes)
        return "usb_source_size_mismatch"
    if (!destinationExists || destinationBytes <= 0L ||
        destinationBytes != copiedBytes
    ) return "usb_destination_size_mismatch"
    if (expectedBytes > 0L && destinationBytes != expectedBytes)
        return "usb_destination_size_mismatch"
    return null
}

fun isIncreasingUsbCopyProgress(
    previousBytes: Long,
    nextBytes: Long,
): Boolean = nextBytes > previousBytes

fun usbCopyWatchdogDecision(
    nowMs: Long,
    startedAtMs: Long,
    lastProgressAtMs: Long,
    stallTimeoutMs: Long,
    hardTimeoutMs: Long,
): UsbCopyWatchdogDecision = when {
    // The hard limit is checked first, so it wins when both elapse. Started 0, last progress 0,
    // now 60000, stall 30000 and hard 60000 give HARD_TIMEOUT.
    nowMs - startedAtMs >= hardTimeoutMs -> UsbCopyWatchdogDecision.HARD_TIMEOUT
    nowMs - lastProgressAtMs >= stallTimeoutMs -> UsbCopyWatchdogDecision.STALLED
    else -> UsbCopyWatchdogDecision.NONE
}

/**
 * Returns true only for non-empty slash-separated paths with no NUL, backslash, leading slash,
 * drive prefix such as "C:", empty segment, "." or "..". "Movies/a.mkv" passes; "Movies//a.mkv"
 * and "Movies/../a" fail.
 */
fun isSafeUsbRelativePath(value: String): Boolean {
    if (value.isEmpty()) return false
    if (value.indexOf('\u0000') >= 0) return false
    if (value.contains('\\')) return false
    if (value.startsWith('/')) return false
    if (Regex("^[A-Za-z]:").containsMatchIn(value)) return false
    val segments = value.split('/')
    for (segment in segments) {
        if (segment.isEmpty() || segment == "." || segment == "..") return false
    }
    return true
}

fun <T> Iterable<T>.findUniqueUsbChild(
    requestedName: String,
    nameOf: (T) -> String?,
): UsbChildMatch<T> {
    // A single exact hit is returned even when other names differ only by case. Entries whose name
    // is null never match.
    val exact = filter { nameOf(it) == requestedName }
    if (exact.size == 1) return UsbChildMatch(exact.single(), UsbChildMatchKind.EXACT)
    if (exact.size > 1) return UsbChildMatch(null, UsbChildMatchKind.AMBIGUOUS)
    val caseInsensitive = filter {
        nameOf(it)?.equals(requestedName, ignoreCase = true) == true
    }
    // With no exact hit, the names "a.MKV" and "A.mkv" requested as "a.mkv" give AMBIGUOUS. A
    // single such name gives CASE_MISMATCH.
    return when (caseInsensitive.size) {
        0 -> UsbChildMatch(null, UsbChildMatchKind.MISSING)
        1 -> UsbChildMatch(
            caseInsensitive.single(),
            UsbChildMatchKind.CASE_MISMATCH,
        )
        else -> UsbChildMatch(null, UsbChildMatchKind.AMBIGUOUS)
    }
}
