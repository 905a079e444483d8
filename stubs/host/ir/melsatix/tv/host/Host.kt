// The Dart side of the app, for the start and the tests: it launches MainActivity under
// Robolectric (the Android host), sets the device's facts, and talks to the registered channels
// through the Flutter stand-in's messenger, as the Dart UI would.
package ir.melsatix.tv.host

import android.content.pm.PackageManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import ir.melsatix.tv.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs
import java.util.concurrent.TimeUnit

/** A method call's reply: a value, an error, or not implemented. */
data class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null, val implemented: Boolean = true) {
    override fun toString(): String = when {
        !implemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> Host.json(value)
    }
}

class Host(private val print: ((String) -> Unit)? = null) {
    val controller: ActivityController<MainActivity>
    /** Events received per event channel, in order: the event, or an error Reply. */
    val events = mutableMapOf<String, MutableList<Any?>>()
    private var due = 0

    init {
        val app = RuntimeEnvironment.getApplication()
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 500_000, 500_000)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        // A pass-through H.264 decoder (Constrained Baseline), so a small MP4 renders to the surface.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("host.avc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    profile = CodecProfileLevel.AVCProfileConstrainedBaseline
                    level = CodecProfileLevel.AVCLevel31
                }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                .build())
            .build())
        ShadowMediaCodec.addDecoder("host.avc.decoder", ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val activity: MainActivity get() = controller.get()
    private val dart: DartExecutor get() = activity.flutterEngine!!.dartExecutor

    /** Sends a method call without waiting, as Dart does; onReply runs when the reply comes. */
    fun send(channel: String, method: String, args: Any? = null, onReply: (Reply) -> Unit = {}) {
        due++
        dart.sendToPlatform(channel, MethodCall(method, args)) { reply ->
            due--
            val result = reply as List<*>?
            val value = when {
                result == null -> Reply(null, implemented = false)
                result[0] == "error" -> Reply(result[3], result[1] as String?, result[2] as String?)
                else -> Reply(result[1])
            }
            print?.invoke("< $channel ${method}: $value")
            onReply(value)
        }
    }

    /** Sends a method call and waits (bounded, letting clock time pass) for its reply. */
    fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 10_000): Reply {
        var reply: Reply? = null
        send(channel, method, args) { reply = it }
        waitFor(timeoutMs) { reply != null }
        return reply ?: error("no reply from $channel $method")
    }

    fun listen(channel: String, args: Any? = null) {
        val received = events.getOrPut(channel) { mutableListOf() }
        dart.setDartMessageHandler(channel) { message, _ ->
            val event = message as List<*>
            val value: Any? = when (event[0]) {
                "success" -> event[1]
                "error" -> Reply(event[3], event[1] as String?, event[2] as String?)
                else -> "end of stream"
            }
            received += value
            print?.invoke("~ $channel: ${if (value is Reply) value.toString() else json(value)}")
        }
        send(channel, "listen", args)
    }

    fun cancel(channel: String) {
        send(channel, "cancel")
        dart.setDartMessageHandler(channel, null)
    }

    /** Runs what is due on the main looper now, without moving the clock. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets ms of clock time pass in small steps, so other threads that wait on it can run. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(10L, left)
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
            Thread.sleep(1)
            left -= step
        }
        idle()
    }

    /** Lets clock time pass until done() or timeoutMs of it has passed; true when done. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        var waited = 0L
        idle()
        while (!done() && waited < timeoutMs) {
            pass(10)
            waited += 10
        }
        return done()
    }

    /** Waits (bounded) for the replies still due. */
    fun finish(timeoutMs: Long = 10_000) = waitFor(timeoutMs) { due == 0 }

    /** One host action that a job reacts to. */
    fun act(verb: String, args: JSONObject) {
        when (verb) {
            "wait" -> pass(args.optLong("ms"))
            "trimMemory" -> activity.onTrimMemory(args.getInt("level"))
            "background" -> controller.pause()
            "foreground" -> controller.resume()
            "crash" -> Thread({ throw IllegalStateException(args.optString("message", "host crash")) }, "host-crash").run { start(); join() }
            "acknowledgeDiagnostics" -> JSONArray(call(PLAYBACK, "readDiagnostics").value as String).let { read ->
                call(PLAYBACK, "acknowledgeDiagnostics", mapOf("ids" to (0 until read.length()).map { read.getJSONObject(it).getString("id") }))
            }
            // device verbs
            // usb verbs
            // install verbs
            else -> error("unknown host verb $verb")
        }
        print?.invoke("= $verb done")
    }

    /** Runs one script line: {"call"...}, {"listen"...}, {"cancel"...} or {"host"...}. */
    fun run(line: JSONObject) {
        when {
            line.has("call") -> send(line.getString("call"), line.getString("method"), fromJson(line.opt("args")))
            line.has("listen") -> listen(line.getString("listen"), fromJson(line.opt("args")))
            line.has("cancel") -> cancel(line.getString("cancel"))
            line.has("host") -> act(line.getString("host"), line)
            else -> error("unknown line $line")
        }
        idle()
    }

    companion object {
        private const val PLAYBACK = "melsatix/playback_engine"

        /** JSON as Dart's codec hands it over: Map, List, Integer/Long/Double, String, null. */
        fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }

        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> JSONObject.wrap(value)?.toString() ?: value.toString()
        }
    }
}
