/*
 * Tests the stats outbox, a SQLite queue of event envelopes. The first group reaches it through
 * the melsatix/stats channel of a Host; the second group dispatches straight to a StatsOutbox on
 * its own database, with a hook that fails named commit points. Envelopes are appended in batches,
 * peeked per account, device and route, then settled by the batch id the peek returned. health
 * reports pending, rejected and error counts, per-route counts and storage state.
 */
package ir.melsatix.tv.stats

import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ir.melsatix.tv.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StatsOutboxTest {
    /**
     * The id's last character becomes the seconds digit of occurredAtUtc, so every id used here
     * ends in a digit.
     */
    private fun event(id: String, payload: String = "{\"id\":\"$id\"}", route: String = "playback", account: String? = "a1") =
        mapOf("eventId" to id, "accountId" to account, "deviceId" to "d1", "route" to route, "occurredAtUtc" to "2026-01-01T00:00:0${id.last()}Z", "payload" to payload)
    /**
     * This is the default account, device and route scope for peek, settle and health, with extra
     * keys appended.
     */
    private fun scope(vararg more: Pair<String, Any?>) = mapOf("accountId" to "a1", "deviceId" to "d1", "route" to "playback", *more)

    /** The singleton would outlive a test's app in the shared sandbox. */
    @Before @After
    fun forgetSingleton() {
        // Reflection reaches the private singleton; its worker is shut down and drained before the
        // helper is closed, so no queued task runs against a closed database.
        val field = StatsOutbox::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as StatsOutbox?)?.let { outbox ->
            fun member(name: String) = StatsOutbox::class.java.getDeclaredField(name).apply { isAccessible = true }.get(outbox)
            (member("worker") as ExecutorService).apply { shutdown(); awaitTermination(10, TimeUnit.SECONDS) }
            (member("helper") as SQLiteOpenHelper).close()
        }
        field.set(null, null)
    }

    private val host by lazy { Host() }
    private fun stats(method: String, args: Map<String, Any?>): Any? =
        host.call("melsatix/stats", "stats.$method", args).let { it.errorCode ?: it.value }
    private fun health(): Map<*, *> = stats("health", mapOf("accountId" to "a1", "deviceId" to "d1")) as Map<*, *>
    private fun ids(peek: Any?) = ((peek as Map<*, *>)["events"] as List<*>).map { (it as Map<*, *>)["eventId"] }

    @Test
    fun appendBatchCommitsOnceAndAConflictFailsTheBatch() {
        assertEquals(mapOf("committed" to true, "inserted" to 3), stats("appendBatch", mapOf("events" to listOf(event("e1"), event("e2"), event("e3")))))
        // e3 already stored with the same payload is skipped, so only e4 is inserted.
        assertEquals(mapOf("committed" to true, "inserted" to 1), stats("appendBatch", mapOf("events" to listOf(event("e3"), event("e4")))))
        // e1 with a different payload conflicts, the whole batch fails, e5 is not kept, and
        // pending stays at 4.
        assertEquals("STATS_STORAGE_ERROR", stats("appendBatch", mapOf("events" to listOf(event("e5"), event("e1", payload = "{}")))))
        assertEquals(4L, health()["pendingCount"])
    }

    @Test
    fun peekBatchTakesEventsInOrderWithinLimitAndMaxBytes() {
        stats("appendBatch", mapOf("events" to listOf(event("e1"), event("e2"), event("e3"), event("r4", route = "rail"))))
        assertEquals(listOf("e1", "e2"), ids(stats("peekBatch", scope("limit" to 2))))
        // 13 + 2 * (11 + 1) = 37: a third event does not fit.
        assertEquals(listOf("e1", "e2"), ids(stats("peekBatch", scope("maxBytes" to 37))))
        // The default peek returns all three playback events; r4, on route rail, falls outside the
        // scope.
        assertEquals(listOf("e1", "e2", "e3"), ids(stats("peekBatch", scope())))
    }

    @Test
    fun settleBatchDeletesAcceptedAndKeepsRejected() {
        stats("appendBatch", mapOf("events" to listOf(event("e1"), event("e2"), event("e3"))))
        val batchId = (stats("peekBatch", scope()) as Map<*, *>)["batchId"]
        // e1 is accepted and deleted, e2 is rejected with a reason, and unlisted e3 stays pending.
        val settle = scope("batchId" to batchId, "acceptedIds" to listOf("e1"), "rejected" to mapOf("e2" to "schemaInvalid"))
        assertEquals(mapOf("committed" to true), stats("settleBatch", settle))
        assertEquals(listOf("e3"), ids(stats("peekBatch", scope())))
        val health = health()
        assertEquals(listOf(1L, 1L, "schemaInvalid"), listOf(health["pendingCount"], health["rejectedCount"], health["lastRejectionReason"]))
    }

    @Test
    fun healthShowsCountsCoverageAndCountsAStorageError() {
        stats("appendBatch", mapOf("events" to listOf(event("e1"), event("r2", route = "rail"), event("r3", route = "rail"))))
        val keys = listOf("pendingCount", "storageErrorCount", "routeCounts", "journalMode", "coverageFromUtc")
        // Before any failure, coverageFromUtc is null and the journal mode is delete.
        assertEquals(listOf(3L, 0L, mapOf("playback" to 1L, "rail" to 2L), "delete", null), health().let { h -> keys.map { h[it] } })
        // A list item that is not an envelope fails the batch, adds one storage error, and sets
        // coverageFromUtc to the nowUtc sent with it.
        assertEquals("STATS_STORAGE_ERROR", stats("appendBatch", mapOf("events" to listOf("not an envelope"), "nowUtc" to "2026-02-02T00:00:00Z")))
        assertEquals(listOf(3L, 1L, mapOf("playback" to 1L, "rail" to 2L), "delete", "2026-02-02T00:00:00Z"), health().let { h -> keys.map { h[it] } })
    }

    /**
     * The outbox hook passes a checkpoint name, and it throws when that name equals fault, failing
     * that step.
     */
    private var fault: String? = null
    private val outbox by lazy {
        val app = RuntimeEnvironment.getApplication()
        // The fixed block counts make the free space the outbox sees the same on every run.
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 500_000, 500_000)
        StatsOutbox(app, "rules_test.db") { if (it == fault) error(it) }
    }
    @After fun close() = outbox.closeForTest()

    /**
     * The reply arrives on the main looper, so the loop idles it until success or error sets done;
     * notImplemented throws.
     */
    private fun run(method: String, args: Map<String, Any?>): Any? {
        var reply: Any? = null
        var done = false
        outbox.dispatch(MethodCall("stats.$method", args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; done = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode; done = true }
            override fun notImplemented() = error("notImplemented")
        })
        // The short sleep gives the outbox's own thread time to finish before the looper is idled
        // again.
        while (!done) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(1) }
        return reply
    }
    private fun ruleHealth() = run("health", mapOf("accountId" to "a1", "deviceId" to "d1")) as Map<*, *>
    private fun append(vararg events: Any, more: Map<String, Any?> = emptyMap()) = run("appendBatch", mapOf("events" to events.toList()) + more)

    @Test
    fun batchAndCapacityLimits() {
        val big = "x".repeat(15_000)
        // A batch of five 15,000-character payloads is refused, although batches of four are
        // accepted below.
        assertEquals("STATS_STORAGE_ERROR", append(*Array(5) { event("t$it", payload = big) }))
        // Health reports a capacity of 1,048,576 bytes even when asked with capacityBytes 1000.
        assertEquals(1_048_576L, run("health", mapOf("capacityBytes" to 1000)).let { (it as Map<*, *>)["capacityBytes"] })
        var batches = 0
        // Four-event batches are appended until the store refuses one, counting the ones that
        // committed.
        while (append(*Array(4) { event("b${batches}_$it", payload = big) }) != "STATS_STORAGE_ERROR") batches++
        val health = ruleHealth()
        // The refused batch left nothing; 128 KiB stay free.
        assertEquals(true, batches > 10)
        // Every committed batch kept all four events.
        assertEquals(4L * batches, health["pendingCount"])
        assertEquals(true, (health["diskBytes"] as Long) <= 1_048_576L - 131_072L)
    }

    @Test
    fun migrationRules() {
        val orphan = event("m1", account = null) + ("state" to "rejected")
        // An event with no account is refused outside a migration.
        assertEquals("STATS_STORAGE_ERROR", append(orphan))
        // migrationComplete is refused without migration.
        assertEquals("STATS_STORAGE_ERROR", append(event("m2"), more = mapOf("migrationComplete" to true)))
        // Inside a migration the ownerless, rejected event and a normal one both commit.
        assertEquals(mapOf("committed" to true, "inserted" to 2), append(orphan, event("m2"), more = mapOf("migration" to true, "migrationComplete" to true)))
        // Once the migration is complete, a further migration batch with events is refused, though
        // an empty one still commits.
        assertEquals("STATS_STORAGE_ERROR", append(event("m3"), more = mapOf("migration" to true)))
        assertEquals(mapOf("committed" to true, "inserted" to 0), append(more = mapOf("migration" to true)))
        val health = ruleHealth()
        // Only m2 is pending; the ownerless event counts as rejected with the reason ownerUnknown.
        assertEquals(listOf(1L, 1L, "ownerUnknown", true, mapOf("playback" to 1L, "rail" to 0L)),
            listOf(health["pendingCount"], health["rejectedCount"], health["lastRejectionReason"], health["legacyMigrationComplete"], health["routeCounts"]))
    }

    @Test
    fun settleRules() {
        append(event("s1"), event("s2"), event("s3"))
        // An unknown batch id is refused.
        assertEquals("STATS_STORAGE_ERROR", run("settleBatch", scope("batchId" to "none")))
        val old = (run("peekBatch", scope("limit" to 2)) as Map<*, *>)["batchId"]
        // A second peek issues a new batch id, and the earlier one is then refused.
        val batch = (run("peekBatch", scope("limit" to 2)) as Map<*, *>)["batchId"]
        assertEquals("STATS_STORAGE_ERROR", run("settleBatch", scope("batchId" to old, "acceptedIds" to listOf("s1"))))
        // s3 was not in the two-event batch, so it cannot be accepted through it.
        assertEquals("STATS_STORAGE_ERROR", run("settleBatch", scope("batchId" to batch, "acceptedIds" to listOf("s3"))))
        val settle = scope("batchId" to batch, "acceptedIds" to listOf("s1"))
        fault = "beforeSettleCommit"
        // The fault before the settle commit leaves all three events pending.
        assertEquals("STATS_STORAGE_ERROR", run("settleBatch", settle))
        assertEquals(3L, ruleHealth()["pendingCount"])
        fault = null
        // The failed commit kept the batch; unlisted s2 stays pending.
        assertEquals(mapOf("committed" to true), run("settleBatch", settle))
        // A batch id that has been settled once is refused.
        assertEquals("STATS_STORAGE_ERROR", run("settleBatch", settle))
        assertEquals(listOf("s2", "s3"), ids(run("peekBatch", scope())))
        fault = "beforeAppendCommit"
        assertEquals("STATS_STORAGE_ERROR", append(event("s4")))
        // Six calls failed with STATS_STORAGE_ERROR: the three refused settles, the faulted
        // settle, the repeat settle and the faulted append.
        assertEquals(listOf(2L, 6L), ruleHealth().let { listOf(it["pendingCount"], it["storageErrorCount"]) })
    }
}
