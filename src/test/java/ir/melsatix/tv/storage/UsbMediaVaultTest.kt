/*
 * Drives the USB media vault channels through Host, which runs the activity under Robolectric and
 * plays the Dart side. Host verbs mount and unmount the removable volume holding the app's
 * external files folder, and each test checks what listVolumes, ensureVault and the event channel
 * then report.
 */
package ir.melsatix.tv.storage

import ir.melsatix.tv.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsbMediaVaultTest {
    private val host = Host()
    private fun volumes() = host.call(CHANNEL, "listVolumes").value as List<*>
    private fun act(verb: String) = host.run(JSONObject(mapOf("host" to verb)))
    private fun ensure(id: Any?) = host.call(CHANNEL, "ensureVault", mapOf("volumeId" to id)).value

    @Test
    fun listsOnlyTheMountedRemovableVolume() {
        assertEquals(emptyList<Any>(), volumes())
        act("mountVolume")
        val volume = volumes().single() as Map<*, *>
        assertTrue(File(volume["rootPath"] as String).isDirectory)
        act("unmountVolume")
        assertEquals(emptyList<Any>(), volumes())
    }

    @Test
    fun ensureVaultCreatesTheFolderOnAKnownVolumeOnly() {
        act("mountVolume")
        val id = (volumes().single() as Map<*, *>)["id"] as String
        // The id doubles as the parent folder: the vault is MELSATIX_MEDIA_VAULT directly under
        // it.
        assertEquals(File(id, "MELSATIX_MEDIA_VAULT").path, ensure(id))
        assertTrue(File(id, "MELSATIX_MEDIA_VAULT").isDirectory)
        // An id naming no listed volume yields null instead of a folder.
        assertNull(ensure("/elsewhere"))
    }

    @Test
    fun listeningGivesASnapshotThenAttachedAndDetached() {
        host.listen(EVENTS)
        act("mountVolume")
        act("unmountVolume")
        host.cancel(EVENTS)
        // Cancel removed the Dart handler, so this mount records nothing; the sizes 0, 1, 0 are
        // the volume counts at listen, mount and unmount.
        act("mountVolume")
        val events = host.events.getValue(EVENTS).map { it as Map<*, *> }
        assertEquals(listOf("snapshot", "attached", "detached"), events.map { it["event"] })
        assertEquals(listOf(0, 1, 0), events.map { (it["volumes"] as List<*>).size })
    }

    private companion object {
        const val CHANNEL = "melsatix/usb_media_vault"
        const val EVENTS = "melsatix/usb_media_vault/events"
    }
}
