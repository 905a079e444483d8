/*
 * Holds the latest player facts as an immutable map that update replaces under a lock and snapshot
 * reads through a volatile field.
 */
package ir.melsatix.tv

import org.json.JSONObject

/** Latest player facts; snapshot reads them without locking. */
object PlayerDiagnostics {
  @Volatile private var current = emptyMap<String, Any>()

  @Synchronized
  fun update(values: Map<String, Any>) {
    current = mergePlayerDiagnosticValues(
      current,
      values,
      System.currentTimeMillis(),
    )
  }

  fun snapshot(): JSONObject = JSONObject(current)
}

internal fun mergePlayerDiagnosticValues(
  previous: Map<String, Any>,
  values: Map<String, Any>,
  sampledAtUtc: Long,
): Map<String, Any> {
  // Example: previous {epoch 1, a}, values {epoch 2, b} gives {epoch 2, b}; values without an
  // epoch merge into previous.
  val base = if (values["epoch"] == null || values["epoch"] == previous["epoch"]) {
    previous
  } else {
    emptyMap()
  }
  // Any player key is dropped, and sampledAtUtc overwrites a supplied one.
  return (base + values)
    .filterKeys { it != "player" }
    .plus("sampledAtUtc" to sampledAtUtc)
}
