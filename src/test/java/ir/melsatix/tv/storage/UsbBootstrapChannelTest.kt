/*
 * Tests the USB bootstrap channel against a temporary folder named by the usb.storage.root
 * property. setUp lays out a device folder with a READY marker, a manifest naming media/a.bin, a 3
 * MiB media/A.bin whose name differs only in case, and a sparse 1 GiB media/big.bin, then builds a
 * Host. Tests attach the device and grant permission through host.act, then discover, find the
 * folder, read, inspect and copy by the returned token. Pure helpers for paths, child matching,
 * failure reasons, lengths and watchdog decisions are called directly.
 */
package ir.melsatix.tv.storage

import ir.melsatix.tv.host.Host
import ir.melsatix.tv.host.Reply
import ir.melsatix.tv.storage.UsbChildMatchKind.AMBIGUOUS
import ir.melsatix.tv.storage.UsbChildMatchKind.CASE_MISMATCH
import ir.melsatix.tv.storage.UsbChildMatchKind.EXACT
import ir.melsatix.tv.storage.UsbChildMatchKind.MISSING
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class UsbBootstrapChannelTest {
    @get:Rule val stick = TemporaryFolder()
    private lateinit var host: Host
    private lateinit var folder: File

    @Before
    fun setUp() {
        // The property is set before Host() is built, and the folder layout below sits under this
        // root.
        System.setProperty("usb.storage.root", stick.root.path)
        // The directory name is DEVICE with each slash turned into an underscore.
        folder = File(stick.root, "_dev_bus_usb_001_002/$FOLDER").apply { mkdirs() }
        File(folder, "READY").writeText("MELSATIX_BOOTSTRAP_V1\n")
        File(folder, "bootstrap-manifest.json").writeText("""{"files":["media/a.bin"]}""")
        File(folder, "media").mkdir()
        // The manifest names a.bin while only A.bin exists, which inspectFile reports as a case
        // mismatch.
        File(folder, "media/A.bin").writeBytes(ByteArray(MB * 3))
        // setLength makes a 1 GiB file without writing data, large enough for a copy to still be
        // running when it is interrupted.
        RandomAccessFile(File(folder, "media/big.bin"), "rw").use { it.setLength(1L shl 30) }
        host = Host()
    }

    private fun call(method: String, vararg args: Pair<String, Any?>) = host.call(CHANNEL, method, mapOf(*args))

    private fun act(verb: String, vararg args: Pair<String, Any>) = host.act(verb, JSONObject(mapOf(*args)))

    private fun attach(granted: Boolean = true) {
        // Without a grant the device is only attached, so discovery shows it without permission.
        act("usbAttach", "device" to DEVICE)
        if (!granted) return
        host.send(CHANNEL, "requestPermission", mapOf("deviceId" to DEVICE))
        act("usbGrant", "granted" to true)
        // The permission reply is held until the grant event, and idling delivers it.
        host.idle()
    }

    /**
     * single() fails unless exactly one folder entry is returned.
     */
    private fun find() = (call("findBootstrapFolder", "deviceId" to DEVICE).value as List<*>).single() as Map<*, *>

    private fun copy(path: String, expected: Long, vararg args: Pair<String, Any?>): Reply {
        var reply: Reply? = null
        val target = File(host.activity.filesDir, "copy.bin").path
        host.send(CHANNEL, "copyFile", mapOf("token" to TOKEN, "relativePath" to path,
            "destinationPath" to target, "expectedBytes" to expected, *args)) { reply = it }
        // The copy can take up to 60 s, and the !! below fails if no reply came in that time.
        host.waitFor(60_000) { reply != null }
        return reply!!
    }

    /** Starts a copy of the big file, and once it has made progress, does interrupt. */
    private fun interruptedCopy(interrupt: () -> Unit): Reply {
        // The list is created or cleared so the wait below sees only this copy's progress events.
        val events = host.events.getOrPut(EVENTS) { mutableListOf() }.apply { clear() }
        var reply: Reply? = null
        host.send(CHANNEL, "copyFile", mapOf("token" to TOKEN, "relativePath" to "media/big.bin",
            "destinationPath" to File(host.activity.filesDir, "big.bin").path)) { reply = it }
        assertTrue(host.waitFor(60_000) { events.isNotEmpty() })
        // The interrupt runs only after the first progress event, so the copy is already underway.
        interrupt()
        host.waitFor(60_000) { reply != null }
        return reply!!
    }

    @Test
    fun job15_isSupportedAndDiscoverDevices() {
        assertEquals(true, call("isSupported").value)
        attach(granted = false)
        assertEquals(
            listOf(mapOf("id" to DEVICE, "label" to "Cruzer Blade", "permissionGranted" to false)),
            call("discoverDevices").value,
        )
    }

    @Test
    fun job16_requestPermissionRepliesWhenTheGrantArrives() {
        val other = "/dev/bus/usb/001/003"
        act("usbAttach", "device" to DEVICE)
        act("usbAttach", "device" to other)
        val replies = mutableListOf<Any?>()
        // Each request is answered only when its grant event arrives: true for DEVICE, then false
        // for other, in that order.
        for ((device, granted) in listOf(DEVICE to true, other to false)) {
            host.send(CHANNEL, "requestPermission", mapOf("deviceId" to device)) { replies += it.value }
            host.idle()
            act("usbGrant", "granted" to granted)
            host.idle()
        }
        assertEquals(listOf(true, false), replies)
    }

    @Test
    fun job17_findBootstrapFolderChecksReadyAndManifest() {
        attach()
        // The token returned is DEVICE followed by |0, the value TOKEN holds.
        assertEquals(TOKEN, find()["token"])
        assertEquals(true, find()["valid"])
        File(folder, "bootstrap-manifest.json").delete()
        // With the manifest deleted, the folder is reported as manifest_invalid.
        assertEquals("manifest_invalid", find()["reasonCode"])
        File(folder, "READY").writeText("MELSATIX_BOOTSTRAP_V0")
        // The manifest is already gone, yet a wrong READY marker yields folder_invalid, so the
        // marker is checked before the manifest.
        assertEquals("folder_invalid", find()["reasonCode"])
        folder.deleteRecursively()
        assertEquals("usb_bootstrap_folder_not_found", find()["reasonCode"])
    }

    @Test
    fun job18_readTextFile() {
        attach()
        fun read(path: String, max: Long) = call("readTextFile", "token" to TOKEN, "relativePath" to path, "maxBytes" to max)
        assertEquals("""{"files":["media/a.bin"]}""", read("bootstrap-manifest.json", 1000).value)
        // A maxBytes of 10, below the manifest's length, fails with manifest_invalid instead of
        // returning shortened text.
        assertEquals("manifest_invalid", read("bootstrap-manifest.json", 10).errorCode)
        // A path containing .. is refused before anything is read.
        assertEquals("unsafe_relative_path", read("../x", 1000).errorCode)
    }

    @Test
    fun job19_inspectFileAndIsTokenConnected() {
        attach()
        assertEquals(
            mapOf("exists" to true, "actualBytes" to MB * 3L, "caseMismatch" to true, "reasonCode" to null),
            call("inspectFile", "token" to TOKEN, "relativePath" to "media/a.bin").value,
        )
        assertEquals(true, call("isTokenConnected", "token" to TOKEN).value)
        act("usbDetach", "device" to DEVICE)
        assertEquals(false, call("isTokenConnected", "token" to TOKEN).value)
    }

    @Test
    fun job20_copyFileWithProgressSizeCheckWatchdogAndDetach() {
        attach()
        host.listen(EVENTS)
        assertEquals(MB * 3L, copy("media/a.bin", MB * 3L).value)
        // Progress is reported at each whole MiB: 1, 2 and 3 MiB.
        assertEquals(listOf(MB, MB * 2, MB * 3).map(Int::toLong), host.events[EVENTS]!!.map { (it as Map<*, *>)["copiedBytes"] })
        assertEquals(MB * 3L, File(host.activity.filesDir, "copy.bin").length())
        // expectedBytes of 2 MiB against the 3 MiB source gives usb_source_size_mismatch.
        assertEquals("usb_source_size_mismatch", copy("media/a.bin", MB * 2L).errorCode)
        // hardTimeoutMs of 1 makes the 1 GiB copy exceed its limit almost at once.
        assertEquals("usb_copy_timeout", copy("media/big.bin", 1L shl 30, "hardTimeoutMs" to 1).errorCode)
        assertEquals("usb_disconnected", interruptedCopy { act("usbDetach", "device" to DEVICE) }.errorCode)
    }

    @Test
    fun job21_cancelCopy() {
        attach()
        host.listen(EVENTS)
        // cancelCopy returns true mid-copy, and the copy then replies usb_copy_cancelled.
        assertEquals("usb_copy_cancelled", interruptedCopy { assertEquals(true, call("cancelCopy").value) }.errorCode)
    }

    @Test
    fun job22_releaseEndsAPendingPermissionRequest() {
        act("usbAttach", "device" to DEVICE)
        val replies = mutableListOf<Any?>()
        host.send(CHANNEL, "requestPermission", mapOf("deviceId" to DEVICE)) { replies += it.value }
        // release answers the still pending permission request with false.
        call("release")
        assertEquals(listOf(false), replies)
    }

    @Test
    fun safeRelativePaths() {
        assertTrue(isSafeUsbRelativePath("media/a.bin"))
        // The refused forms are: empty, absolute, empty segment, trailing slash, dot segment,
        // parent segment, backslash, drive prefix and NUL.
        for (path in listOf("", "/a", "a//b", "a/", "./a", "a/../b", "a\\b", "C:a", "a\u0000")) {
            assertFalse(path, isSafeUsbRelativePath(path))
        }
    }

    @Test
    fun childMatching() {
        // A null name matches nothing, and a duplicated name counts as ambiguous even when matched
        // exactly.
        val names = listOf(null, "Movie.mp4", "movie.MP4", "Intro.mp4", "a", "a")
        fun kind(name: String) = names.findUniqueUsbChild(name) { it }
        assertEquals(UsbChildMatch("Movie.mp4", EXACT), kind("Movie.mp4"))
        // intro.MP4 matches only Intro.mp4 when case is ignored, so the result is a case mismatch.
        assertEquals(UsbChildMatch("Intro.mp4", CASE_MISMATCH), kind("intro.MP4"))
        // MOVIE.mp4 has no exact match and matches two names when case is ignored, so it is
        // ambiguous.
        assertEquals(AMBIGUOUS, kind("MOVIE.mp4").kind)
        assertEquals(AMBIGUOUS, kind("a").kind)
        assertEquals(MISSING, kind("b").kind)
    }

    @Test
    fun copyFailureReasonsInOrder() {
        // The second flag wins over the third, and either wins over the message; in messages, size
        // mismatch and timeout outrank permission, and matching ignores case.
        assertEquals("usb_copy_cancelled", usbCopyFailureReason("usb_disconnected", true, true))
        assertEquals("usb_disconnected", usbCopyFailureReason("usb_source_file_missing", false, true))
        assertEquals("usb_source_size_mismatch", usbCopyFailureReason("USB_SOURCE_SIZE_MISMATCH permission", false, false))
        assertEquals("usb_copy_timeout", usbCopyFailureReason("permission usb_copy_timeout", false, false))
        assertEquals("permission_denied", usbCopyFailureReason("Permission denied", false, false))
        // A message matching none of the known reasons falls back to io_error.
        assertEquals("io_error", usbCopyFailureReason("Stream Closed", false, false))
    }

    @Test
    fun copyLengths() {
        // An expected length of 0 skips the expected-size check.
        assertNull(validateUsbCopyLengths(100, 0, true, 100))
        assertEquals("usb_source_file_empty", validateUsbCopyLengths(0, 0, true, 0))
        assertEquals("usb_source_size_mismatch", validateUsbCopyLengths(90, 100, true, 90))
        assertEquals("usb_destination_size_mismatch", validateUsbCopyLengths(100, 0, true, 90))
        // A false third argument alone gives a destination mismatch, even when all lengths agree.
        assertEquals("usb_destination_size_mismatch", validateUsbCopyLengths(100, 100, false, 100))
    }

    @Test
    fun watchdogDecisions() {
        // Progress counts only when the second value is strictly greater than the first.
        assertTrue(isIncreasingUsbCopyProgress(1, 2))
        assertFalse(isIncreasingUsbCopyProgress(2, 2))
        // First argument 60,000 equals the fifth, 60,000, so this is a hard timeout, even though
        // the 60,000 gap from the third argument would also count as a stall.
        assertEquals(UsbCopyWatchdogDecision.HARD_TIMEOUT, usbCopyWatchdogDecision(60_000, 0, 0, 30_000, 60_000))
        // 40,000 minus 10,000 is exactly 30,000, equal to the fourth argument, so the copy counts
        // as stalled.
        assertEquals(UsbCopyWatchdogDecision.STALLED, usbCopyWatchdogDecision(40_000, 0, 10_000, 30_000, 60_000))
        // 40,000 minus 10,001 is 29,999, just under 30,000, so nothing fires.
        assertEquals(UsbCopyWatchdogDecision.NONE, usbCopyWatchdogDecision(40_000, 0, 10_001, 30_000, 60_000))
    }

    companion object {
        private const val CHANNEL = "melsatix/usb_bootstrap"
        private const val EVENTS = "melsatix/usb_bootstrap/events"
        private const val DEVICE = "/dev/bus/usb/001/002"
        /**
         * findBootstrapFolder returns this token for the attached device.
         */
        private const val TOKEN = "$DEVICE|0"
        private const val FOLDER = "MELSATIX_BOOTSTRAP"
        private const val MB = 1024 * 1024
    }
}
