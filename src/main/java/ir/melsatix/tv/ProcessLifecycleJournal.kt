/*
 * Keeps one JSON snapshot of the latest process lifecycle event in app-private storage, and every
 * write replaces the previous one. Writes go through AtomicFile, so a failed write leaves the
 * earlier snapshot in place. read returns null when there is nothing usable, and clear deletes the
 * file. All three methods are synchronized on the object.
 */
package ir.melsatix.tv

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONObject

internal object ProcessLifecycleJournal {
    private const val FILE = "melsatix_process_lifecycle.json"

    private fun file(context: Context): AtomicFile = AtomicFile(File(context.filesDir, FILE))

    @Synchronized
    fun write(context: Context, type: String, extra: Map<String, Any?> = emptyMap()) {
        try {
            val payload = JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("type", type)
                put("timestampUtc", System.currentTimeMillis())
                // Extra entries are added after the fixed keys, so an extra named id, type or
                // timestampUtc overwrites that key.
                for ((key, value) in extra) put(key, value)
            }
            val atomicFile = file(context)
            val stream = atomicFile.startWrite()
            try {
                stream.write(payload.toString().toByteArray(Charsets.UTF_8))
                atomicFile.finishWrite(stream)
            } catch (error: Exception) {
                atomicFile.failWrite(stream)
                // The error is rethrown only so the outer catch logs it, and write then returns
                // normally.
                throw error
            }
        } catch (error: Exception) {
            Log.w("MelsaTixDiagnostics", "Unable to persist lifecycle snapshot", error)
        }
    }

    @Synchronized
    fun read(context: Context): JSONObject? = try {
        file(context).openRead().bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
    } catch (_: Exception) {
        null
    }

    @Synchronized
    fun clear(context: Context) {
        try { file(context).delete() } catch (_: Exception) {}
    }
}
