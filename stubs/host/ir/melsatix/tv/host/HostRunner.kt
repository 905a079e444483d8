// Starts the app for a person: `mvn test -Dtest=HostRunner -Dhost.script=FILE` runs each JSON line
// of the script through the Dart side (Host) and prints what comes back. Not part of the test suite.
package ir.melsatix.tv.host

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostRunner {
    @Test
    fun run() {
        val path = System.getProperty("host.script") ?: error("give the script: -Dhost.script=FILE")
        val script = File(path).takeIf { it.isAbsolute } ?: File(System.getProperty("basedir", "."), path)
        val host = Host({ println(it) }, realTime = true)
        script.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            host.run(JSONObject(line))
        }
        host.finish()
        host.controller.pause().stop().destroy()
    }
}
