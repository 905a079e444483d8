// Stand-in for the device's package-installer session (a Robolectric shadow, named in
// robolectric.properties). Robolectric's own session drops the bytes written to it and, on
// commit, at once sends the status receiver an intent without a status. This one keeps both the
// bytes and the committed status receiver; the status comes when the host's installResult verb
// gives it, as the system would.
package ir.melsatix.tv.host

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@Implements(PackageInstaller.Session::class)
class HostInstallerSession : ShadowPackageInstaller.ShadowSession() {
    val written = ByteArrayOutputStream()
    var statusReceiver: IntentSender? = null
        private set

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        this.statusReceiver = statusReceiver
    }
}
