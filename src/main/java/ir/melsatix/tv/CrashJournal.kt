/*
 * Keeps a small JSON journal of crash records in app storage until a server confirms them. write
 * gathers exception, device, player and memory facts into one record and hands it to append. read
 * returns the pending records, and acknowledge moves confirmed ids out of pending into a bounded
 * list of acknowledged ids. Each change loads the whole journal, edits it and saves it back
 * through an AtomicFile, and the synchronized members share the object's lock so these
 * load-edit-save cycles don't interleave.
 */
package ir.melsatix.tv

import android.content.Context
import android.os.Build
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Persists crash evidence until the server acknowledges it. */
object CrashJournal {
    private fun file(context: Context): AtomicFile {
        return AtomicFile(File(context.filesDir, "melsatix_crash_journal.json"))
    }

    private fun load(context: Context): JSONObject {
        val journal = file(context)
        // A missing base file with a .bak sibling still counts as an existing journal, so it is
        // read rather than replaced by an empty one; with neither file, the result has two empty
        // arrays.
        if (!journal.baseFile.exists() && !File("${journal.baseFile.path}.bak").exists()) {
            return JSONObject().put("pending", JSONArray()).put("acknowledged", JSONArray())
        }
        val root = JSONObject(journal.openRead().bufferedReader().use { it.readText() })
        // A root with a pending key is taken as the current layout and returned unchanged.
        if (root.has("pending")) return root
        // Older journals held a single entry without an id; wrap it with a stable derived id.
        val legacyId = UUID.nameUUIDFromBytes(root.toString().toByteArray()).toString()
        return JSONObject()
            .put("pending", JSONArray().put(root.put("id", legacyId)))
            .put("acknowledged", JSONArray())
    }

    private fun save(context: Context, value: JSONObject) {
        val atomic = file(context)
        // The old journal stays in place until finishWrite commits; failWrite discards the partial
        // write before the error is rethrown to the caller.
        val stream = atomic.startWrite()
        try {
            stream.write(value.toString().toByteArray())
            atomic.finishWrite(stream)
        } catch (failure: Exception) {
            atomic.failWrite(stream)
            throw failure
        }
    }

    fun write(context: Context, type: String, throwable: Throwable?, thread: Thread = Thread.currentThread()) {
        // An exception while building or saving the record is logged, not rethrown, so reporting a
        // crash doesn't throw from here.
        try {
            // Text fields are capped: message at 1000 chars, stack at 6000, thread name at 100; a
            // null throwable yields empty strings.
            val payload = JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("type", type)
                .put("timeUtc", System.currentTimeMillis())
                .put("message", throwable?.message?.take(1000) ?: "")
                .put("exception", throwable?.javaClass?.name ?: "")
                .put("stack", throwable?.stackTraceToString()?.take(6000) ?: "")
                .put("thread", thread.name.take(100))
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("androidSdk", Build.VERSION.SDK_INT)
                .put("player", PlayerDiagnostics.snapshot())
                .put("memory", JSONObject(MemoryPressureTracker.snapshot(context, type)))
            append(context, payload)
        } catch (error: Exception) {
            Log.e("MelsaTixCrash", "Unable to persist evidence", error)
        }
    }

    @Synchronized
    fun append(context: Context, payload: JSONObject) {
        val root = load(context)
        val pending = root.getJSONArray("pending")
        val acknowledged = root.getJSONArray("acknowledged")
        val id = payload.getString("id")
        // A record whose id is already pending or already acknowledged is dropped without saving,
        // so appending the same record twice is harmless.
        for (i in 0 until pending.length()) {
            if (pending.getJSONObject(i).optString("id") == id) return
        }
        for (i in 0 until acknowledged.length()) {
            if (acknowledged.getString(i) == id) return
        }
        // Oldest records go first: with 16 pending, one is removed so that adding the new record
        // makes 16 again.
        while (pending.length() >= 16) pending.remove(0)
        pending.put(payload)
        save(context, root)
        Log.i("MelsaTixDiagnostics", "Evidence persisted type=${payload.optString("type")}")
    }

    @Synchronized
    fun read(context: Context): String = load(context).getJSONArray("pending").toString()

    @Synchronized
    fun acknowledge(context: Context, ids: Set<String>) {
        val root = load(context)
        val pending = root.getJSONArray("pending")
        val acknowledged = root.getJSONArray("acknowledged")
        // Walking backwards keeps the indexes of unvisited entries valid when one is removed.
        for (i in pending.length() - 1 downTo 0) {
            val id = pending.getJSONObject(i).optString("id")
            if (id in ids) {
                acknowledged.put(id)
                pending.remove(i)
            }
        }
        // Only the 64 most recent acknowledged ids are kept; an id pushed out is no longer blocked
        // by append.
        while (acknowledged.length() > 64) acknowledged.remove(0)
        save(context, root)
        Log.i("MelsaTixDiagnostics", "Server acknowledged evidence count=${ids.size}")
    }

}
