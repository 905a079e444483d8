package ir.melsatix.tv.stats

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Serialized, durable store of pending stats events. */
internal class StatsOutbox(
    context: Context,
    private val databaseName: String = "melsatix_stats.db",
    private val fault: ((String) -> Unit)? = null,
) {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread with a queue of four, so at most five calls are in flight. A sixth makes execute
     * throw RejectedExecutionException, which dispatch turns into STATS_WORKER_BUSY.
     */
    private val worker = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(4),
        ThreadFactory { runnable -> Thread(runnable, "melsatix-stats") },
    )
    private val helper = Helper(app, databaseName)
    /**
     * Changed only on the worker by append and health when capacityBytes is given, with a floor of
     * 1 MiB. It is kept in memory only and starts at the default on each new instance.
     */
    private var capacity = DEFAULT_CAPACITY
    /**
     * Failures counted by dispatch that could not yet be added to storageErrorCount. It is reset
     * after a successful recording, or reduced by health.
     */
    private var unpersistedErrors = 0L
    /**
     * Only one batch exists at a time. Each peek replaces it, so settling an older batchId fails
     * the check in settle.
     */
    private var activeBatch: Batch? = null

    companion object {
        const val DEFAULT_CAPACITY = 256L * 1024L * 1024L
        @Volatile private var instance: StatsOutbox? = null

        /**
         * Double-checked locking on the volatile field. The first caller's application context
         * builds the one shared instance with the default database name.
         */
        fun get(context: Context): StatsOutbox = instance ?: synchronized(this) {
            instance ?: StatsOutbox(context.applicationContext).also { instance = it }
        }
    }

    /**
     * Refuses to run unless the database name ends with _test.db. shutdown still lets already
     * queued tasks run, and the wait is capped at 30 seconds before the helper closes.
     */
    internal fun closeForTest() {
        check(databaseName.endsWith("_test.db"))
        worker.shutdown()
        worker.awaitTermination(30, TimeUnit.SECONDS)
        helper.close()
    }

    /**
     * Replies go through main.post on the main thread, except the busy rejection, which replies
     * directly on the caller's thread.
     */
    fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        try {
            worker.execute {
                try {
                    // Non-map arguments become an empty map, so any required field then fails its
                    // check and is reported as an error.
                    val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                    val db = helper.writableDatabase
                    // Any exception, whether from bad input, an unknown method or SQLite, ends in
                    // the catch below and is reported and counted as STATS_STORAGE_ERROR.
                    val response = when (call.method) {
                        "stats.appendBatch" -> append(db, args)
                        "stats.peekBatch" -> peek(db, args)
                        "stats.settleBatch" -> settle(db, args)
                        "stats.health" -> health(db, args)
                        else -> throw IllegalStateException("STATS_METHOD_INVALID")
                    }
                    main.post { result.success(response) }
                } catch (e: Exception) {
                    // Count the failure and try to record it durably.
                    unpersistedErrors += 1L
                    // This runs after the failed operation's own transaction has ended without
                    // success, so its changes are already rolled back. Only the error record is
                    // committed here. Example: two earlier recordings failed and this one
                    // succeeds, so storageErrorCount grows by 3 and the count returns to 0.
                    try {
                        val errorDb = helper.writableDatabase
                        errorDb.transactionWith {
                            errorDb.add("storageErrorCount", unpersistedErrors)
                            errorDb.put("reportingDegraded", true)
                            // Uses the call's nowUtc as the coverage time, or "unknown" when it is
                            // missing or blank.
                            val failureUtc = ((call.arguments as? Map<*, *>)?.string("nowUtc"))
                                .orEmpty()
                                .ifBlank { "unknown" }
                            errorDb.coverage(failureUtc, "STATS_STORAGE_ERROR")
                        }
                        unpersistedErrors = 0L
                    } catch (_: Throwable) {
                        // Keep the in-memory count so a later health call can persist it.
                    }
                    // The error message carries only the exception's class name, for example
                    // IllegalArgumentException for a failed require.
                    main.post { result.error("STATS_STORAGE_ERROR", e.javaClass.simpleName, null) }
                }
            }
        } catch (_: RejectedExecutionException) {
            // Replied on the calling thread, because the task never reached the worker.
            result.error("STATS_WORKER_BUSY", "Bounded stats worker is full", null)
        }
    }

    /**
     * Schema version 1. The custom corruption handler takes the place of the framework default: it
     * closes the connection and throws, so opening fails with SQLiteDatabaseCorruptException.
     */
    private class Helper(context: Context, name: String) :
        SQLiteOpenHelper(
            context,
            name,
            null,
            1,
            DatabaseErrorHandler { db ->
                db.close()
                throw SQLiteDatabaseCorruptException("STATS_CORRUPT_PRESERVED")
            },
        ) {
        override fun onConfigure(db: SQLiteDatabase) {
            super.onConfigure(db)
            db.rawQuery("PRAGMA journal_mode=DELETE", null).use { cursor ->
                cursor.moveToFirst()
                check(cursor.getString(0).equals("delete", ignoreCase = true))
            }
            // health reports this setting back as an integer, and FULL reads as 2.
            db.execSQL("PRAGMA synchronous=FULL")
        }
        override fun onCreate(db: SQLiteDatabase) {
            // Rows are pending or rejected. Rejected rows stay in the table and keep using space.
            // AUTOINCREMENT sequence gives the insertion order that peek and oldestPendingUtc rely
            // on.
            db.execSQL(
                """CREATE TABLE pending_events (
                sequence INTEGER PRIMARY KEY AUTOINCREMENT, eventId TEXT NOT NULL UNIQUE,
                accountId TEXT NOT NULL, deviceId TEXT NOT NULL, route TEXT NOT NULL,
                occurredAtUtc TEXT NOT NULL, payload TEXT NOT NULL, bytes INTEGER NOT NULL,
                state TEXT NOT NULL CHECK(state IN ('pending','rejected')), reasonCode TEXT)""",
            )
            // Matches peek's filter on scope and state, and its ordering by sequence.
            db.execSQL("CREATE INDEX stats_scope ON pending_events(accountId,deviceId,route,state,sequence)")
            // Matches health's query for the oldest pending row.
            db.execSQL("CREATE INDEX stats_oldest ON pending_events(state,sequence)")
            // Key-value metadata stored as text. Counters are parsed back with toLongOrNull, and
            // flags are compared with the string "true".
            db.execSQL("CREATE TABLE stats_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            // Per-scope running totals of pending rows, kept in step with pending_events by
            // scopeDelta.
            db.execSQL(
                """CREATE TABLE stats_scopes(accountId TEXT, deviceId TEXT, route TEXT,
                pendingCount INTEGER NOT NULL DEFAULT 0, pendingBytes INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(accountId,deviceId,route))""",
            )
        }
        // Opening a file from any other schema version fails instead of migrating.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            throw IllegalStateException("STATS_SCHEMA_UPGRADE_REQUIRED")
    }

    /**
     * Returns null when the key has never been written.
     */
    private fun SQLiteDatabase.value(key: String): String? =
        rawQuery("SELECT value FROM stats_meta WHERE key=?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * Stores value.toString(), so true is saved as "true". A key that already exists is
     * overwritten.
     */
    private fun SQLiteDatabase.put(key: String, value: Any) {
        val row = ContentValues().apply {
            put("key", key)
            put("value", value.toString())
        }
        check(insertWithOnConflict("stats_meta", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }

    /** Read-check-write is safe only inside the single-threaded stats executor. */
    private fun SQLiteDatabase.add(key: String, delta: Long) =
        put(key, (value(key)?.toLongOrNull() ?: 0L) + delta)

    /**
     * Missing or non-string values become an empty string, which the blank checks then reject.
     */
    private fun Map<*, *>.string(key: String) = this[key] as? String ?: ""

    /**
     * Throws IllegalArgumentException unless account and device are non-blank and route is
     * playback or rail.
     */
    private fun Map<*, *>.scope(): Triple<String, String, String> {
        val account = string("accountId")
        val device = string("deviceId")
        val route = string("route")
        require(account.isNotBlank() && device.isNotBlank() && route in setOf("playback", "rail"))
        return Triple(account, device, route)
    }

    /**
     * The suffix is appended to the database path: "" gives the database file itself, and
     * "-journal" gives its rollback journal.
     */
    private fun file(name: String) = File("${app.getDatabasePath(databaseName).path}$name")
    /**
     * File.length() returns 0 for a missing file, so an absent journal adds nothing.
     */
    private fun fileBytes() = file("").length() + file("-journal").length()

    /**
     * Commits only when block returns normally. An exception skips setTransactionSuccessful, so
     * endTransaction rolls back.
     */
    private fun <T> SQLiteDatabase.transactionWith(block: () -> T): T {
        beginTransaction()
        try {
            val result = block()
            setTransactionSuccessful()
            return result
        } finally {
            endTransaction()
        }
    }

    /**
     * INSERT OR IGNORE first creates a zero row, so the UPDATE always finds one. settle passes
     * negative values, for example -1 and -200 for a 200-byte event.
     */
    private fun SQLiteDatabase.scopeDelta(
        account: String,
        device: String,
        route: String,
        count: Long,
        bytes: Long,
    ) {
        execSQL(
            "INSERT OR IGNORE INTO stats_scopes(accountId,deviceId,route) VALUES(?,?,?)",
            arrayOf(account, device, route),
        )
        execSQL(
            "UPDATE stats_scopes SET pendingCount=pendingCount+?,pendingBytes=pendingBytes+? " +
                "WHERE accountId=? AND deviceId=? AND route=?",
            arrayOf<Any>(count, bytes, account, device, route),
        )
    }

    private fun append(db: SQLiteDatabase, args: Map<*, *>): Map<String, Any> {
        (args["capacityBytes"] as? Number)?.toLong()?.let { capacity = it.coerceAtLeast(1024L * 1024L) }
        // A batch holds at most 32 envelopes.
        val events = args["events"] as? List<*> ?: throw IllegalStateException("STATS_EVENTS_REQUIRED")
        require(events.size <= 32)
        val migration = args["migration"] == true
        // After migration is marked complete, later migration calls may only be empty.
        if (migration && db.value("legacyMigrationComplete") == "true") require(events.isEmpty())
        var pendingCount = 0L
        var pendingBytes = 0L
        var rejected = 0L
        var totalPayloadBytes = 0
        // A batch rejection and its accounting must survive or fail together.
        val deltas = mutableMapOf<Triple<String, String, String>, Pair<Long, Long>>()
        var inserted = 0
        db.beginTransaction()
        try {
            // Checked inside the transaction before any event is staged.
            check(StatFs(app.filesDir.path).availableBytes > 320L * 1024L) { "STATS_DISK_FULL" }
            for (item in events) {
            val envelope = item as? Map<*, *> ?: throw IllegalStateException("STATS_ENVELOPE_INVALID")
            // The size is that of the whole envelope serialized as JSON in UTF-8, not only the
            // payload. This size is what gets stored as the row's bytes. Example: five 14 KiB
            // envelopes pass the 16 KiB limit one by one, but the fifth pushes the total to 70
            // KiB, and the whole batch rolls back.
            val bytes = JSONObject(envelope).toString().toByteArray().size
            require(bytes <= 16 * 1024)
            totalPayloadBytes += bytes
            require(totalPayloadBytes <= 64 * 1024)
            val id = envelope.string("eventId")
            val payload = envelope.string("payload")
            val account = envelope.string("accountId")
            val device = envelope.string("deviceId")
            val route = envelope.string("route")
            val occurredAtUtc = envelope.string("occurredAtUtc")
            // Only migration envelopes marked rejected may have a blank account or device. They
            // are stored as rejected with the reason ownerUnknown.
            val ownerUnknown = migration && envelope["state"] == "rejected"
            require(id.isNotBlank() && payload.isNotEmpty())
            require(route in setOf("playback", "rail"))
            require(ownerUnknown || account.isNotBlank() && device.isNotBlank())
            val reason = if (ownerUnknown) "ownerUnknown" else null
            val state = if (ownerUnknown) "rejected" else "pending"
            // A repeated eventId with identical account, device, route, occurredAtUtc and payload
            // is skipped and not counted. Any difference throws STATS_ID_CONFLICT and rolls back
            // the whole batch. The stored state is not compared.
            db.rawQuery(
                "SELECT accountId,deviceId,route,occurredAtUtc,payload FROM pending_events WHERE eventId=?",
                arrayOf(id),
            ).use { existing ->
                if (existing.moveToFirst()) {
                    // Column i of the query is compared with list element i, so the SELECT column
                    // order must match the list order.
                    require(
                        listOf(account, device, route, occurredAtUtc, payload)
                            .indices
                            .all { existing.getString(it) == listOf(account, device, route, occurredAtUtc, payload)[it] },
                    ) { "STATS_ID_CONFLICT" }
                    return@use
                }
                val rowBytes = bytes.toLong()
                val values = ContentValues().apply {
                    put("eventId", id)
                    put("accountId", account)
                    put("deviceId", device)
                    put("route", route)
                    put("occurredAtUtc", occurredAtUtc)
                    put("payload", payload)
                    put("bytes", rowBytes)
                    put("state", state)
                    put("reasonCode", reason)
                }
                db.insertOrThrow("pending_events", null, values)
                // Rejected rows affect the degraded flag, coverage and rejectedCount, but never
                // pendingCount or stats_scopes.
                if (ownerUnknown) {
                    rejected++
                    db.put("reportingDegraded", true)
                    db.coverage(occurredAtUtc, "ownerUnknown")
                    db.put("lastRejectionReason", "ownerUnknown")
                } else {
                    pendingCount++
                    pendingBytes += rowBytes
                    val key = Triple(account, device, route)
                    val previous = deltas[key] ?: Pair(0L, 0L)
                    // Rows are aggregated per scope, so each scope gets one scopeDelta call after
                    // the loop.
                    deltas[key] = Pair(previous.first + 1, previous.second + rowBytes)
                }
                inserted++
            }
            }
            if (pendingCount > 0) {
                db.add("pendingCount", pendingCount)
                db.add("pendingBytes", pendingBytes)
            }
            if (rejected > 0) db.add("rejectedCount", rejected)
            deltas.forEach { db.scopeDelta(it.key.first, it.key.second, it.key.third, it.value.first, it.value.second) }
            // The main file size (page_count times page_size inside the open transaction) plus the
            // journal plus a 128 KiB margin must fit. Example: with a 1 MiB capacity, a 900 KiB
            // database and no journal give 1028 KiB, so the batch rolls back.
            val pages = db.rawQuery("PRAGMA page_count", null).use { it.moveToFirst(); it.getLong(0) }
            val pageSize = db.rawQuery("PRAGMA page_size", null).use { it.moveToFirst(); it.getLong(0) }
            check((pages * pageSize) + file("-journal").length() + 128L * 1024L <= capacity) {
                "STATS_CAPACITY_EXCEEDED"
            }
            // A throw from the hook here rolls the batch back. The afterAppendCommit hook runs
            // once the data is already committed.
            fault?.invoke("beforeAppendCommit")
            // migrationComplete is accepted only together with migration.
            if (args["migrationComplete"] == true) {
                require(migration)
                db.put("legacyMigrationComplete", true)
            }
            // Stores an empty string when nowUtc is missing.
            db.put("lastCommitUtc", args.string("nowUtc"))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        fault?.invoke("afterAppendCommit")
        // inserted counts new rows, both pending and rejected, and leaves out skipped duplicates.
        return mapOf("committed" to true, "inserted" to inserted)
    }

    private fun peek(db: SQLiteDatabase, args: Map<*, *>): Map<String, Any> {
        val (account, device, route) = args.scope()
        // limit defaults to 20 and is clamped to 1..100. maxBytes defaults to 64 KiB and is
        // clamped to 1..64 KiB.
        val limit = ((args["limit"] as? Number)?.toInt() ?: 20).coerceIn(1, 100)
        val maxBytes = ((args["maxBytes"] as? Number)?.toInt() ?: 64 * 1024).coerceIn(1, 64 * 1024)
        val events = mutableListOf<Map<String, Any>>()
        val ids = linkedSetOf<String>()
        // Each payload adds its UTF-8 size plus one. Selection stops at the first event that does
        // not fit, so sequence order is kept. Example: with maxBytes 100 and payloads of 50 and 40
        // bytes, 13+51=64 is taken, 64+41=105 is not, and one event is returned.
        var total = 13
        db.rawQuery(
            "SELECT eventId,payload FROM pending_events WHERE accountId=? AND deviceId=? AND route=? AND state='pending' ORDER BY sequence LIMIT ?",
            arrayOf(account, device, route, limit.toString()),
        ).use {
            while (it.moveToNext()) {
                val payload = it.getString(1)
                val size = payload.toByteArray().size + 1
                if (total + size > maxBytes) break
                total += size
                ids += it.getString(0)
                events += mapOf("eventId" to it.getString(0), "payload" to payload)
            }
        }
        // A fresh id is issued on every call, even when no events are returned. Nothing in the
        // database changes.
        val id = UUID.randomUUID().toString()
        activeBatch = Batch(id, account, device, route, ids)
        return mapOf("batchId" to id, "events" to events)
    }

    private fun SQLiteDatabase.coverage(occurredAtUtc: String, reason: String) {
        // Timestamps are compared as strings. The min and max are chronological only if every
        // value uses the same fixed-width format. The "unknown" placeholder sorts after every real
        // timestamp, so at the end it gives way to any real one and never replaces one.
        value("coverageFromUtc")?.let { if (occurredAtUtc < it) put("coverageFromUtc", occurredAtUtc) }
            ?: put("coverageFromUtc", occurredAtUtc)
        value("coverageToUtc")?.let { if (it == "unknown" || occurredAtUtc != "unknown" && occurredAtUtc > it) put("coverageToUtc", occurredAtUtc) }
            ?: put("coverageToUtc", occurredAtUtc)
        // Also stores the reason behind the latest coverage update, cut to 128 characters.
        put("lastCoverageReason", reason.take(128))
    }

    private fun settle(db: SQLiteDatabase, args: Map<*, *>): Map<String, Any> {
        val (account, device, route) = args.scope()
        val batch = activeBatch ?: throw IllegalStateException("STATS_BATCH_UNKNOWN")
        require(
            batch.id == args.string("batchId") && batch.account == account &&
                batch.device == device && batch.route == route,
        )
        // A non-string entry throws ClassCastException.
        val accepted = (args["acceptedIds"] as? List<*>)?.map { it as String }.orEmpty()
        val rejected = args["rejected"] as? Map<*, *> ?: emptyMap<String, Any?>()
        // Accepted and rejected ids must come from the active batch and must not overlap. Batch
        // ids listed in neither stay pending and can be peeked again.
        require(accepted.all { it in batch.ids } && rejected.keys.all { it in batch.ids && it !in accepted })
        require(accepted.size + rejected.size <= 100)
        val rejectedIds = rejected.keys.map { it as String }
        val ids = accepted.toSet() + rejectedIds.toSet()
        db.beginTransaction()
        try {
            for (id in ids) {
                // Only rows still pending in this scope are settled. Missing or already settled
                // ids are skipped without error.
                db.rawQuery(
                    "SELECT bytes,occurredAtUtc FROM pending_events WHERE eventId=? AND accountId=? AND deviceId=? AND route=? AND state='pending'",
                    arrayOf(id, account, device, route),
                ).use {
                    if (!it.moveToFirst()) return@use
                    val bytes = it.getLong(0)
                    val occurredAtUtc = it.getString(1)
                    if (id in rejected) {
                        // The map value's toString becomes the reason, so a null value is stored
                        // as "null". It is cut to 128 characters.
                        val reason = rejected[id].toString().take(128)
                        db.execSQL("UPDATE pending_events SET state='rejected',reasonCode=? WHERE eventId=?", arrayOf(reason, id))
                        db.add("rejectedCount", 1)
                        db.put("reportingDegraded", true)
                        db.coverage(occurredAtUtc, reason)
                        db.put("lastRejectionReason", reason)
                    } else {
                        db.delete("pending_events", "eventId=?", arrayOf(id))
                    }
                    // Both branches release the row's bytes from the global and scope totals,
                    // because a rejected row no longer counts as pending.
                    db.add("pendingCount", -1)
                    db.add("pendingBytes", -bytes)
                    db.scopeDelta(account, device, route, -1, -bytes)
                }
            }
            if (accepted.isNotEmpty()) db.put("lastAckUtc", args.string("nowUtc"))
            fault?.invoke("beforeSettleCommit")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        fault?.invoke("afterSettleCommit")
        // Cleared only after commit and the hook. Any earlier exception leaves the batch active,
        // so the same settle can be retried.
        activeBatch = null
        return mapOf("committed" to true)
    }

    private fun health(db: SQLiteDatabase, args: Map<*, *>): Map<String, Any?> {
        (args["capacityBytes"] as? Number)?.toLong()?.let { capacity = it.coerceAtLeast(1024L * 1024L) }
        // A snapshot, subtracted only after the commit below. If the transaction fails, the
        // buffered count is kept.
        val localErrors = unpersistedErrors
        val overflow = (args["overflowCount"] as? Number)?.toLong() ?: 0L
        val invalid = (args["invalidCount"] as? Number)?.toLong() ?: 0L
        db.beginTransaction()
        try {
            if (localErrors > 0L) db.add("storageErrorCount", localErrors)
            if (overflow > 0L) db.add("overflowCount", overflow)
            if (invalid > 0L) db.add("invalidCount", invalid)
            // Any reported local failure sets the degraded flag and extends coverage to this
            // call's nowUtc.
            if (overflow + localErrors + invalid > 0L) {
                db.put("reportingDegraded", true)
                db.coverage(args.string("nowUtc"), "LOCAL_RECORD_FAILURE")
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        unpersistedErrors -= localErrors
        val result = mutableMapOf<String, Any?>()
        // Counters that were never written read as 0.
        for (key in listOf("pendingCount", "pendingBytes", "rejectedCount", "storageErrorCount", "overflowCount", "invalidCount")) {
            result[key] = db.value(key)?.toLongOrNull() ?: 0L
        }
        for (key in listOf("lastCommitUtc", "lastAckUtc", "coverageFromUtc", "coverageToUtc", "lastRejectionReason", "lastCoverageReason")) {
            result[key] = db.value(key)
        }
        result["reportingDegraded"] = db.value("reportingDegraded") == "true"
        result["legacyMigrationComplete"] = db.value("legacyMigrationComplete") == "true"
        // Oldest pending event across all scopes, in insertion order.
        result["oldestPendingUtc"] = db.rawQuery(
            "SELECT occurredAtUtc FROM pending_events WHERE state='pending' ORDER BY sequence LIMIT 1",
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        val account = args.string("accountId")
        val device = args.string("deviceId")
        // Both routes are always present with a default of 0. They are filled from stats_scopes
        // for the given account and device.
        val counts = linkedMapOf("playback" to 0L, "rail" to 0L)
        db.rawQuery(
            "SELECT route,pendingCount FROM stats_scopes WHERE accountId=? AND deviceId=?",
            arrayOf(account, device),
        ).use { while (it.moveToNext()) counts[it.getString(0)] = it.getLong(1) }
        result["routeCounts"] = counts
        val diskBytes = fileBytes()
        result["diskBytes"] = diskBytes
        result["capacityBytes"] = capacity
        // True at 80% of capacity. Example: the default 268435456 bytes gives a threshold of
        // 214748364 bytes.
        result["nearCapacity"] = diskBytes >= capacity * 8 / 10
        result["journalMode"] = db.rawQuery("PRAGMA journal_mode", null).use {
            it.moveToFirst(); it.getString(0)
        }
        result["synchronous"] = db.rawQuery("PRAGMA synchronous", null).use {
            it.moveToFirst(); it.getInt(0)
        }
        return result
    }

    /**
     * The ids keep the order that peek read them in. settle checks requested ids against this set.
     */
    private data class Batch(
        val id: String,
        val account: String,
        val device: String,
        val route: String,
        val ids: Set<String>,
    )
}
