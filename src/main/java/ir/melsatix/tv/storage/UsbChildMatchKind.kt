/*
 * Outcomes of matching a child name: exact, case differing, ambiguous, or missing.
 */
package ir.melsatix.tv.storage

enum class UsbChildMatchKind {
    EXACT,
    CASE_MISMATCH,
    AMBIGUOUS,
    MISSING,
}
