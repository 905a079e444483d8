/*
 * Drives the playback engine through its method channel on a Robolectric host, using a short
 * bundled clip and tone, and checks the event maps the engine posts on its events channel. start()
 * must come first: it builds a fresh Host, listens for events and runs initialize. The other
 * helpers then make calls, clear the recorded events with fresh(), move the clock with pass and
 * block with await. Tests cover epoch ownership of loads and clears, image audio owners,
 * subscription suspension, memory trims, watchdogs, the health snapshot and the diagnostics
 * journals. A few tests call pure helper functions directly.
 */
package ir.melsatix.tv

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.SystemClock
import ir.melsatix.tv.host.Host
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaybackEngineTest {
    private val clip = media("clip.mp4")
    private val tone = media("tone.wav")
    private lateinit var host: Host

    /**
     * The files come from /media on the test classpath, and the !! fails at once if one is absent.
     */
    private fun media(name: String) = File(javaClass.getResource("/media/$name")!!.toURI()).path
    /**
     * Listening comes before initialize so the engineInitialized event is recorded, and host is
     * assigned here, so every other helper depends on start() having run.
     */
    private fun start() = Host().also { host = it; it.listen(EVENTS) }.call(CH, "initialize").value as Map<*, *>
    private fun call(method: String, args: Map<String, Any?>? = null) = host.call(CH, method, args)
    /**
     * The extra pairs are added after the base keys, so options such as looping or role reach
     * loadAndPlay alongside epoch, mediaId and source.
     */
    private fun load(epoch: Int, id: String, source: String = clip, vararg more: Pair<String, Any>) =
        call("loadAndPlay", mapOf("epoch" to epoch, "mediaId" to id, "source" to source) + more)
    /**
     * validUntilElapsedMs is sent even when null; the deadline test relies on suspend(false) with
     * no deadline letting playback run again.
     */
    private fun suspend(suspended: Boolean, until: Long? = null) =
        call("subscriptionSuspended", mapOf("suspended" to suspended, "validUntilElapsedMs" to until))
    /**
     * getValue throws if the events channel was never listened to, and entries that are not maps
     * are skipped.
     */
    private fun events() = host.events.getValue(EVENTS).filterIsInstance<Map<*, *>>()
    private fun fresh() = host.events.getValue(EVENTS).clear()
    private fun has(type: String, vararg fields: Pair<String, Any>) =
        events().any { e -> e["type"] == type && fields.all { (k, v) -> e[k] == v } }
    private fun state(name: String) = "state" to name
    private fun await(type: String, vararg fields: Pair<String, Any>) =
        assertTrue("$type ${fields.toList()}", host.waitFor(20_000) { has(type, *fields) })
    private fun playing() = await("stateChanged", state("playing"))
    /** True when playback started again within 1.5 s of clock time. */
    private fun playsAgain(): Boolean {
        // Clearing first means only events produced during the 1.5 s window can count as playing
        // again.
        fresh()
        host.pass(1_500)
        return has("stateChanged", state("playing")) || has("position", "isPlaying" to true)
    }
    /**
     * readDiagnostics replies with a JSON array encoded as a string.
     */
    private fun diagnostics() = JSONArray(call("readDiagnostics").value as String)

    @Test
    fun initializeGivesTextureAndPlayer() {
        val snapshot = start()
        // The first texture gets id 0, and initialize creates one player and one surface.
        assertEquals(0L, snapshot["textureId"])
        assertEquals(1, snapshot["playerCount"])
        assertEquals(1, snapshot["surfaceCount"])
        await("engineInitialized", "textureId" to 0L)
    }

    @Test
    fun loadAndPlayRunsTheClipIgnoresStaleEpochsAndReportsFailures() {
        start()
        assertEquals(true, load(5, "m1").value)
        await("completed", "epoch" to 5L, "mediaId" to "m1")
        // State changes are reduced to their state name and other events to their type, so one
        // list can be searched for both.
        val seen = events().map { if (it["type"] == "stateChanged") it["state"] else it["type"] }
        for (step in listOf("preparing", "buffering", "ready", "initialized", "playing", "firstFrame", "position")) {
            assertTrue(step, step in seen)
        }
        assertTrue(has("initialized", "durationMs" to 1_000L, "width" to 64, "height" to 64))
        // Epoch 4 is below the current 5, so this load must produce no event carrying its mediaId
        // within 500 ms.
        load(4, "stale")
        host.pass(500)
        assertFalse(events().any { it["mediaId"] == "stale" })
        // A missing file is accepted by the call and only later surfaces as a playerError event
        // for that mediaId.
        load(6, "gone", "/missing/clip.mp4")
        await("playerError", "code" to "ERROR_CODE_IO_FILE_NOT_FOUND", "mediaId" to "gone")
        // Without a mediaId the call itself fails with PLAYBACK_COMMAND_FAILED.
        assertEquals("PLAYBACK_COMMAND_FAILED", call("loadAndPlay", mapOf("epoch" to 7, "source" to clip)).errorCode)
    }

    @Test
    fun pauseSeekAndResumeDriveThePlayer() {
        start()
        load(1, "m1", clip, "looping" to true)
        playing()
        call("pause")
        assertFalse(playsAgain())
        // A seek while paused must report position 700 with isPlaying false.
        call("seek", mapOf("positionMs" to 700))
        fresh()
        await("position", "positionMs" to 700L, "isPlaying" to false)
        call("resume")
        playing()
    }

    @Test
    fun clearAndClearIfOwnedFollowTheEpoch() {
        start()
        load(3, "m3")
        fresh()
        // Both calls carry epoch 2, below the loaded epoch 3, so neither may reach idle.
        call("clear", mapOf("epoch" to 2))
        call("clearIfOwned", mapOf("epoch" to 2))
        host.pass(100)
        assertFalse(has("stateChanged", state("idle")))
        // The owning epoch clears, and the idle event reports epoch 4, one past the owner, so any
        // later load still tagged 3 is stale.
        call("clearIfOwned", mapOf("epoch" to 3))
        await("stateChanged", state("idle"), "epoch" to 4L)
        fresh()
        // late, at the old epoch 3, is dropped, while m4 at the current epoch 4 is accepted.
        load(3, "late")
        load(4, "m4")
        assertFalse(has("stateChanged", "mediaId" to "late"))
        await("stateChanged", state("preparing"), "epoch" to 4L, "mediaId" to "m4")
        // A clear with a higher epoch goes idle at that epoch, so the next load at 9 is current.
        call("clear", mapOf("epoch" to 9))
        await("stateChanged", state("idle"), "epoch" to 9L)
        load(9, "m9")
        fresh()
        // A clear with no epoch keeps epoch 9 and reports an empty mediaId.
        call("clear")
        await("stateChanged", state("idle"), "epoch" to 9L, "mediaId" to "")
    }

    @Test
    fun imageAudioStopsOnlyForItsOwner() {
        start()
        call("playImageAudio", mapOf("owner" to "a", "mediaId" to "t1", "source" to tone))
        // A stop from owner b leaves owner a's audio running to completion.
        call("stopImageAudio", mapOf("owner" to "b"))
        await("imageAudioCompleted", "mediaId" to "t1", "audioOwner" to "a", "role" to "image_audio")
        assertTrue(has("imageAudioReady") && has("imageAudioStarted"))
        fresh()
        call("playImageAudio", mapOf("owner" to "a", "mediaId" to "t2", "source" to tone))
        // The owner's own stop ends t2, and 3 s of clock time shows no completion arrives.
        call("stopImageAudio", mapOf("owner" to "a"))
        host.pass(3_000)
        assertFalse(has("imageAudioCompleted"))
    }

    @Test
    fun suspensionHoldsPlaybackUntilItChanges() {
        start()
        load(1, "m1", clip, "looping" to true)
        playing()
        suspend(true)
        // resume is refused while the subscription is suspended.
        call("resume")
        assertFalse(playsAgain())
        suspend(false)
        playing()
    }

    @Test
    fun subscriptionDeadlineSuspendsAndStaysInForce() {
        start()
        load(1, "m1", clip, "looping" to true)
        playing()
        suspend(false, SystemClock.elapsedRealtime() + 500)
        // Passing 600 ms moves the clock past the deadline set 500 ms ahead, so resume is refused
        // just as under an explicit suspension.
        host.pass(600)
        call("resume")
        assertFalse(playsAgain())
        // A deadline already in the past blocks resume as well.
        suspend(false, SystemClock.elapsedRealtime() - 1)
        call("resume")
        assertFalse(playsAgain())
        // No deadline and not suspended lifts the hold.
        suspend(false)
        playing()
        call("pause")
        // A deadline still in the future does not restart a paused player.
        suspend(false, SystemClock.elapsedRealtime() + 60_000)
        assertFalse(playsAgain())
    }

    @Test
    fun healthSnapshotCountsWhatWasDone() {
        start()
        load(1, "m1")
        await("firstFrame")
        load(2, "m2")
        call("playImageAudio", mapOf("owner" to "a", "mediaId" to "t1", "source" to tone))
        // onTrimMemory called directly on the activity is recorded as lastTrimLevel.
        host.activity.onTrimMemory(5)
        val health = call("getHealthSnapshot").value as Map<*, *>
        // Two loads count as two transitions, and the single playImageAudio call gives one image
        // audio player.
        assertEquals(2L, health["transitionCount"])
        assertEquals(1, health["imageAudioPlayerCount"])
        assertEquals(5, health["lastTrimLevel"])
        // firstFrame was awaited, so at least one decoder init is counted and the first frame age
        // is not negative.
        assertTrue((health["decoderInitCount"] as Long) >= 1 && (health["lastFirstFrameAgeMs"] as Long) >= 0)
    }

    @Test
    fun diagnosticsAreReadUntilAcknowledged() {
        val app = RuntimeEnvironment.getApplication()
        val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        // The snapshot carries the installed versionCode and is written before start(), so
        // starting reports it as PREVIOUS_PROCESS_INTERRUPTED under the snapshot's id s1.
        ProcessLifecycleJournal.write(app, "PLAYER_SNAPSHOT", mapOf("id" to "s1", "versionCode" to versionCode))
        start()
        CrashJournal.write(app, "ONE", IllegalStateException("one"))
        CrashJournal.write(app, "TWO", null)
        val read = diagnostics()
        val ids = (0 until read.length()).associate { read.getJSONObject(it).getString("type") to read.getJSONObject(it).getString("id") }
        assertEquals(setOf("PREVIOUS_PROCESS_INTERRUPTED", "ONE", "TWO"), ids.keys)
        assertEquals("s1", ids["PREVIOUS_PROCESS_INTERRUPTED"])
        // One acknowledgement can mix a lifecycle id and a crash journal id, and both entries
        // disappear.
        assertEquals(true, call("acknowledgeDiagnostics", mapOf("ids" to listOf("s1", ids["ONE"]))).value)
        assertEquals("TWO", diagnostics().getJSONObject(0).getString("type"))
        assertEquals(1, diagnostics().length())
    }

    @Test
    fun previousProcessExitIsJournaledOnce() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The shadow activity manager holds one crash exit for this package, and start() turns it
        // into a diagnostic entry.
        shadowOf(manager).addApplicationExitInfo(app.packageName, 1, ApplicationExitInfo.REASON_CRASH, 1)
        start()
        val exit = diagnostics().getJSONObject(0)
        assertEquals("PREVIOUS_PROCESS_EXIT_4", exit.getString("type"))
        assertEquals("JAVA_CRASH", exit.getString("reasonName"))
        // A second Host reads diagnostics again, yet only one entry exists, so the same exit is
        // journaled once.
        Host().call(CH, "readDiagnostics")
        assertEquals(1, diagnostics().length())
    }

    @Test
    fun memoryTrimClearsOnlyInactivePlayback() {
        start()
        load(1, "m1", clip, "looping" to true)
        playing()
        // While playing, level 15 only raises a memoryPressure event.
        host.act("trimMemory", JSONObject().put("level", 15))
        await("memoryPressure", "level" to 15)
        call("pause")
        // Level 10 on a paused player leaves it alone, and 300 ms shows no error follows.
        host.activity.onTrimMemory(10)
        host.pass(300)
        assertFalse(has("playerError"))
        // Level 15 on the paused player clears it, reports PLAYER_MEMORY_PRESSURE for m1 and goes
        // idle.
        host.activity.onTrimMemory(15)
        await("playerError", "code" to "PLAYER_MEMORY_PRESSURE", "mediaId" to "m1")
        await("stateChanged", state("idle"))

        // Clearing is allowed when not playing and either playWhenReady is false or the player is
        // not buffering or ready; playWhenReady together with buffering or ready counts as active,
        // as do both false cases below.
        assertTrue(canClearPlaybackForMemoryTrim(isPlaying = false, playWhenReady = false, bufferingOrReady = true))
        assertTrue(canClearPlaybackForMemoryTrim(isPlaying = false, playWhenReady = true, bufferingOrReady = false))
        assertFalse(canClearPlaybackForMemoryTrim(isPlaying = false, playWhenReady = true, bufferingOrReady = true))
        assertFalse(canClearPlaybackForMemoryTrim(isPlaying = true, playWhenReady = true, bufferingOrReady = true))
    }

    @Test
    fun releaseEndsPlayersEventsAndTheChannel() {
        start()
        load(1, "m1", clip, "looping" to true)
        call("playImageAudio", mapOf("owner" to "a", "mediaId" to "t1", "source" to tone, "looping" to true))
        playing()
        // After release, a trim and 2 s of clock time yield no events, and the channel no longer
        // answers.
        assertEquals(true, call("release").value)
        fresh()
        host.activity.onTrimMemory(80)
        host.pass(2_000)
        assertTrue(events().isEmpty())
        assertFalse(call("getHealthSnapshot").implemented)
    }

    @Test
    fun uncaughtExceptionIsJournaledWithItsStack() {
        // Robolectric runs each test as a new process in one JVM: let MainActivity install its handler again.
        MainActivity::class.java.getDeclaredField("crashHandlerInstalled").apply { isAccessible = true }.setBoolean(null, false)
        start()
        // The entry records the exception class, message and throwing thread, and its stack starts
        // with the exception's string form followed by a frame.
        host.act("crash", JSONObject().put("message", "boom"))
        val entry = diagnostics().getJSONObject(0)
        assertEquals("UNCAUGHT_EXCEPTION", entry.getString("type"))
        assertEquals("java.lang.IllegalStateException", entry.getString("exception"))
        assertEquals("boom", entry.getString("message"))
        assertEquals("host-crash", entry.getString("thread"))
        assertTrue(entry.getString("stack").startsWith("java.lang.IllegalStateException: boom\n\tat "))
    }

    @Test
    fun watchdogsRetryThenGiveUpWithoutAFrame() {
        start()
        // Suspending first lets the looping tone reach ready without ever being allowed to play.
        suspend(true)
        load(1, "still", tone, "role" to "transition", "looping" to true)
        // The loader reads on real time: let the clock run slowly until the player is ready.
        while (!has("stateChanged", state("ready")) && SystemClock.elapsedRealtime() < 2_500) {
            Thread.sleep(15); host.pass(10)
        }
        // The passes after ready are each long enough for the next watchdog step to fire: first a
        // ready_not_playing recovery, then a first_frame_timeout recovery, and finally the
        // PLAYER_FIRST_FRAME_TIMEOUT error.
        host.pass(3_100)
        assertTrue(has("recovery", "reason" to "ready_not_playing", "attempt" to 1))
        assertFalse(has("stateChanged", state("playing")))
        host.pass(5_000)
        assertTrue(has("recovery", "reason" to "first_frame_timeout", "attempt" to 1))
        assertFalse(has("playerError"))
        host.pass(8_100)
        assertTrue(has("playerError", "code" to "PLAYER_FIRST_FRAME_TIMEOUT", "mediaId" to "still"))
    }

    @Test
    fun diagnosticValuesMergeWithinAnEpoch() {
        // The player key is dropped, the kept fields stay, and sampledAtUtc takes the given time.
        val first = mergePlayerDiagnosticValues(emptyMap(), mapOf("epoch" to 1L, "mediaId" to "m", "player" to "x"), 10)
        assertEquals(mapOf("epoch" to 1L, "mediaId" to "m", "sampledAtUtc" to 10L), first)
        // Within the same epoch, new fields are added to the earlier ones and the timestamp moves
        // to 11.
        assertEquals(mapOf("epoch" to 1L, "mediaId" to "m", "firstFrame" to true, "sampledAtUtc" to 11L),
            mergePlayerDiagnosticValues(first, mapOf("firstFrame" to true), 11))
        // A different epoch discards everything earlier, leaving only the new epoch and timestamp.
        assertEquals(mapOf("epoch" to 2L, "sampledAtUtc" to 12L), mergePlayerDiagnosticValues(first, mapOf("epoch" to 2L), 12))
    }

    @Test
    fun crashJournalCapsDedupesAndAcknowledges() {
        val app = RuntimeEnvironment.getApplication()
        fun entry(id: Int) = JSONObject().put("id", "e$id")
        fun pending() = JSONArray(CrashJournal.read(app)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
        (1..17).forEach { CrashJournal.append(app, entry(it)) }
        assertEquals((2..17).map { "e$it" }, pending())
        // Appending e5 again, even with other content, does not add an entry.
        CrashJournal.append(app, entry(5).put("type", "again"))
        assertEquals(16, pending().size)
        // Acknowledging an unknown id is harmless, and the acknowledged e2 is refused when
        // appended again, leaving e4 to e17.
        CrashJournal.acknowledge(app, setOf("e2", "e3", "unknown"))
        CrashJournal.append(app, entry(2))
        assertEquals((4..17).map { "e$it" }, pending())
        (100..163).forEach { CrashJournal.append(app, entry(it)); CrashJournal.acknowledge(app, setOf("e$it")) }
        CrashJournal.append(app, entry(2))
        CrashJournal.append(app, entry(163))
        assertEquals("e2", pending().last())
    }

    companion object {
        private const val CH = "melsatix/playback_engine"
        private const val EVENTS = "melsatix/playback_engine/events"
    }
}
