/*
 * Bridges a Flutter UI to native Media3 playback. Method-channel commands are moved onto the main
 * thread and drive one ExoPlayer that renders video into a Flutter SurfaceProducer texture, plus a
 * separate audio-only ExoPlayer for image-with-audio scenes. Player, analytics and surface
 * callbacks become event maps tagged with epoch, mediaId and role, which are posted to the Dart
 * event sink. The epoch counter orders load and clear requests so stale ones are dropped, and
 * main-handler watchdogs retry or abandon a load whose first frame never arrives. A daemon worker
 * thread writes periodic snapshots and, once per process, turns the previous process's exit record
 * into a journal entry. register must run before commands arrive, and dispose ends everything and
 * may be called more than once.
 */
package ir.melsatix.tv

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * One object acts as the method handler, the event stream handler, the surface lifecycle callback
 * and the video player listener, so every callback shares the same fields.
 */
class MelsaTixPlaybackEngine(
    context: Context,
    private val messenger: BinaryMessenger,
    private val renderer: FlutterRenderer
) : MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    TextureRegistry.SurfaceProducer.Callback,
    Player.Listener {
    companion object {
        private const val METHOD_CHANNEL = "melsatix/playback_engine"
        private const val EVENT_CHANNEL = "melsatix/playback_engine/events"
        /**
         * A load with role "transition" gets the 8 s first-frame budget. Every other role gets 12
         * s.
         */
        private const val FIRST_FRAME_TIMEOUT_MS = 12_000L
        private const val TRANSITION_FIRST_FRAME_TIMEOUT_MS = 8_000L
        private const val PLAY_ACK_TIMEOUT_MS = 3_000L
        /**
         * Passed to both ExoPlayer builders to bound how long release may block before it fails.
         */
        private const val RELEASE_TIMEOUT_MS = 2_500L
        private const val TAG = "MelsaTixPlayback"
    }

    /**
     * The application context is kept so that no Activity is held for the engine's lifetime.
     */
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val methodChannel = MethodChannel(messenger, METHOD_CHANNEL)
    private val eventChannel = EventChannel(messenger, EVENT_CHANNEL)
    /**
     * This is null while Dart is not listening, so events emitted then are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Created once by the first ensurePlayer call and released only in dispose.
     */
    private var surfaceProducer: TextureRegistry.SurfaceProducer? = null
    private var player: ExoPlayer? = null
    private var imageAudioPlayer: ExoPlayer? = null
    /**
     * An empty string means no owner. stopImageAudio with a named owner acts only when the name
     * matches this field.
     */
    private var imageAudioOwner = ""
    private var imageAudioMediaId = ""
    /**
     * A request generation number. loadAndPlay and clear ignore requests whose epoch is lower than
     * this value, and an equal epoch is accepted again.
     */
    private var epoch = 0L
    private var mediaId = ""
    private var role = "main"
    /**
     * Stays at 0 or 1, which allows exactly one first-frame recovery per load.
     */
    private var firstFrameRecoveryCount = 0
    private var firstFrameRendered = false
    /**
     * Set once by dispose and never cleared. After that, emit drops every event and initialize
     * throws.
     */
    private var released = false
    /**
     * Both stamps use elapsedRealtime. Loading at 100000 and rendering at 101350 gives startupMs
     * 1350. A stamp of 0 means no frame yet, which the health snapshot reports as -1.
     */
    private var loadStartedElapsedMs = 0L
    private var lastFirstFrameElapsedMs = 0L
    private var decoderInitCount = 0L
    private var decoderReleaseCount = 0L
    private var transitionCount = 0L
    private var lastTrimLevel = 0
    private var lastDecoderName = ""
    private var lastCodecError = ""
    private var lastVideoWidth = 0
    private var lastVideoHeight = 0
    /**
     * Set when Flutter cleans up the surface, so that onSurfaceAvailable knows to reattach the
     * player.
     */
    private var needsSurface = false
    /**
     * Becomes true only after a successful collection, so a failed attempt is retried on the next
     * readDiagnostics.
     */
    private var previousDiagnosticsCollected = false
    private var subscriptionSuspended = false
    /**
     * Long.MAX_VALUE means there is no deadline. Otherwise this is an elapsedRealtime instant.
     */
    private var subscriptionDeadline = Long.MAX_VALUE
    /**
     * Posted for the deadline. Watchdogs are cancelled so the first-frame retry or abort does not
     * act on a load paused here.
     */
    private val subscriptionExpiry = Runnable {
        subscriptionSuspended = true
        player?.pause()
        imageAudioPlayer?.pause()
        cancelWatchdogs()
    }

    /**
     * Checks the deadline itself as well, so a call made after the deadline latches suspension
     * even if the expiry runnable has not run yet. The latch stays set until a new
     * subscriptionSuspended command.
     */
    private fun subscriptionCanPlay(): Boolean {
        if (SystemClock.elapsedRealtime() >= subscriptionDeadline) subscriptionSuspended = true
        return !subscriptionSuspended
    }

    /**
     * A single daemon thread runs journal and exit-info I/O in order and away from the main
     * thread, and it does not keep the process alive.
     */
    private val diagnosticsWorker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "melsatix-diagnostics").apply { isDaemon = true }
        }
    /**
     * The decoder counters feed the health snapshot. Names are cut to 120 characters before they
     * are stored or sent.
     */
    private val analyticsListener = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long
        ) {
            decoderInitCount += 1
            lastDecoderName = decoderName.take(120)
            emit("decoderInitialized", mapOf(
                "decoderName" to decoderName.take(120),
                "initializationDurationMs" to initializationDurationMs
            ))
        }
        override fun onVideoDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
            decoderReleaseCount += 1
            emit("decoderReleased", mapOf("decoderName" to decoderName.take(120)))
        }
        override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
            // Kept so that playerDiagnosticSnapshot can report the most recent codec failure after
            // it happened.
            lastCodecError = (videoCodecError.message ?: "Codec error").take(500)
            emitError("PLAYER_VIDEO_CODEC_ERROR", lastCodecError, videoCodecError)
        }
    }

    private val firstFrameTimeout = Runnable { nativeGuard("FIRST_FRAME_TIMEOUT") {
        handleFirstFrameTimeout()
    } }
    /**
     * Runs once, 3 s after a load. If the player reached READY without playing and without a
     * frame, it emits a recovery event and calls play only when the subscription allows it.
     */
    private val playAckTimeout = Runnable { nativeGuard("PLAY_ACK_CHECK") {
        val player = player ?: return@nativeGuard
        if (!firstFrameRendered && player.playbackState == Player.STATE_READY && !player.isPlaying) {
            nativeGuard("PLAY_ACK_TIMEOUT") {
                emit("recovery", mapOf("reason" to "ready_not_playing", "attempt" to 1))
                if (subscriptionCanPlay()) player.play()
            }
        }
    } }
    /**
     * Emits position once per second. It reschedules itself only after a successful emit, and it
     * stops once the player is null or the engine is released.
     */
    private val positionTicker = object : Runnable {
        override fun run() {
            val player = player ?: return
            if (released) return
            nativeGuard("POSITION_TICK") {
                // Negative values are clamped to 0, so an unknown duration (C.TIME_UNSET) is
                // reported as 0.
                emit("position", mapOf(
                    "positionMs" to player.currentPosition.coerceAtLeast(0L),
                    "durationMs" to player.duration.coerceAtLeast(0L),
                    "isPlaying" to player.isPlaying,
                    "isBuffering" to (player.playbackState == Player.STATE_BUFFERING)
                ))
                mainHandler.postDelayed(this, 1_000L)
            }
        }
    }

    /**
     * Wires both channels, then queues the one-time collection of the previous session's
     * diagnostics ahead of the periodic snapshots on the same worker.
     */
    fun register() {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        diagnosticsWorker.execute { collectPreviousDiagnostics() }
        // The first snapshot runs 10 s after register and then every 10 s after each run ends. The
        // catch matters because an exception escaping a scheduleWithFixedDelay task would cancel
        // all later runs.
        diagnosticsWorker.scheduleWithFixedDelay({
            try {
                ProcessLifecycleJournal.write(appContext, "PLAYER_SNAPSHOT", mapOf(
                    "player" to PlayerDiagnostics.snapshot(),
                    "versionCode" to appContext.packageManager.getPackageInfo(appContext.packageName, 0).longVersionCodeCompat()
                ))
            } catch (error: Exception) {
                Log.w(TAG, "Unable to persist player breadcrumb", error)
            }
        }, 10, 10, TimeUnit.SECONDS)
    }

    /**
     * Only one sink is kept. A new listener replaces the previous one.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { eventSink = events }
    override fun onCancel(arguments: Any?) { eventSink = null }

    /**
     * Calls from other threads are re-posted to the main looper, so player and field access
     * happens on one thread. Synchronous failures reply PLAYBACK_COMMAND_FAILED. The diagnostics
     * commands reply later from the worker, through mainHandler.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { onMethodCall(call, result) }
            return
        }
        try {
            when (call.method) {
                "initialize" -> result.success(initialize())
                "loadAndPlay" -> { loadAndPlay(call); result.success(true) }
                "pause" -> { player?.pause(); result.success(true) }
                "resume" -> { if (subscriptionCanPlay()) player?.play(); result.success(true) }
                "seek" -> {
                    // A missing position seeks to 0.
                    player?.seekTo(call.argument<Number>("positionMs")?.toLong() ?: 0L)
                    result.success(true)
                }
                "clear" -> {
                    // A null epoch clears unconditionally. Otherwise clear applies the epoch
                    // ordering rule.
                    clear(call.argument<Number>("epoch")?.toLong()); result.success(true)
                }
                "clearIfOwned" -> {
                    // Acts only when the caller still owns the current epoch, and then moves the
                    // epoch past it. For example, at epoch 7, clearIfOwned(7) leaves epoch 8, so a
                    // late loadAndPlay with epoch 7 is ignored while one with epoch 8 is accepted.
                    val requested = call.argument<Number>("epoch")?.toLong()
                    if (requested != null && requested == epoch) clear(epoch + 1)
                    result.success(true)
                }
                "playImageAudio" -> { playImageAudio(call); result.success(true) }
                "stopImageAudio" -> { stopImageAudio(call.argument<String>("owner")); result.success(true) }
                "subscriptionSuspended" -> {
                    // Playback is resumed only on a change from suspended to allowed, so an update
                    // that merely moves the deadline does not restart paused players.
                    val wasSuspended = subscriptionSuspended
                    subscriptionSuspended = call.argument<Boolean>("suspended") == true
                    subscriptionDeadline = call.argument<Number>("validUntilElapsedMs")?.toLong() ?: Long.MAX_VALUE
                    // Removing the pending expiry before possibly re-posting it keeps at most one
                    // expiry scheduled.
                    mainHandler.removeCallbacks(subscriptionExpiry)
                    val remaining = subscriptionDeadline - SystemClock.elapsedRealtime()
                    // A deadline already in the past forces suspension even when the command said
                    // it is not suspended.
                    if (remaining <= 0) subscriptionSuspended = true
                    if (subscriptionSuspended) {
                        player?.pause(); imageAudioPlayer?.pause(); cancelWatchdogs()
                    } else if (wasSuspended && subscriptionCanPlay()) {
                        player?.play(); imageAudioPlayer?.play()
                    }
                    // The timer is armed only for a finite future deadline. At now=50000 with
                    // validUntilElapsedMs=110000, the expiry runs after 60000 ms.
                    if (remaining > 0 && subscriptionDeadline != Long.MAX_VALUE) {
                        mainHandler.postDelayed(subscriptionExpiry, remaining)
                    }
                    result.success(null)
                }
                "release" -> { dispose(); result.success(true) }
                "getHealthSnapshot" -> result.success(healthSnapshot())
                "readDiagnostics" -> diagnosticsWorker.execute {
                    try {
                        // Runs the previous-session collection first (a no-op once done), so the
                        // journal read below already includes any entry it adds.
                        collectPreviousDiagnostics()
                        val diagnostics = CrashJournal.read(appContext)
                        mainHandler.post { result.success(diagnostics) }
                    } catch (error: Exception) {
                        mainHandler.post { result.error("DIAGNOSTICS_READ_FAILED", error.javaClass.simpleName, null) }
                    }
                }
                "acknowledgeDiagnostics" -> {
                    // The id set is copied on the main thread before the worker uses it.
                    val requestedIds = call.argument<List<String>>("ids")?.toSet() ?: emptySet()
                    diagnosticsWorker.execute {
                        try {
                            CrashJournal.acknowledge(appContext, requestedIds)
                            mainHandler.post { result.success(true) }
                        } catch (error: Exception) {
                            mainHandler.post { result.error("DIAGNOSTICS_ACK_FAILED", error.javaClass.simpleName, null) }
                        }
                    }
                }
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            Log.e(TAG, "Native playback command failed: ${call.method}", error)
            result.error("PLAYBACK_COMMAND_FAILED", error.message, null)
        }
    }

    /**
     * After dispose, check throws, and onMethodCall turns that into PLAYBACK_COMMAND_FAILED. On
     * success the returned snapshot carries the textureId that Dart needs.
     */
    private fun initialize(): Map<String, Any> {
        check(!released) { "playback_engine_released" }
        ensurePlayer()
        return healthSnapshot()
    }

    /**
     * Returns the existing player when there is one. If configuring a new engine throws, the
     * engine is released and the error rethrown, leaving player null so the next call builds
     * again. The surface producer is kept in that case.
     */
    private fun ensurePlayer(): ExoPlayer {
        val current = player
        if (current != null) return current
        val producer = surfaceProducer ?: renderer.createSurfaceProducer().also {
            // The callback is registered as soon as the producer exists, so surface cleanup and
            // availability reach this object.
            it.setCallback(this)
            surfaceProducer = it
        }
        val engine = ExoPlayer.Builder(appContext)
            .setReleaseTimeoutMs(RELEASE_TIMEOUT_MS)
            .build()
        try {
            // The true argument lets ExoPlayer manage audio focus for the movie content type.
            engine.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true
            )
            engine.setVideoSurface(producer.surface)
            engine.addListener(this)
            engine.addAnalyticsListener(analyticsListener)
        } catch (error: Exception) {
            try {
                engine.release()
            } catch (releaseError: Exception) {
                error.addSuppressed(releaseError)
            }
            throw error
        }
        player = engine
        // Removing first guarantees that only one ticker chain runs.
        mainHandler.removeCallbacks(positionTicker)
        mainHandler.post(positionTicker)
        emit("engineInitialized", mapOf("textureId" to producer.id()))
        return engine
    }

    /**
     * Arguments are validated before the epoch check, so malformed calls throw even when stale. A
     * lower epoch, or a call after release, returns without effect, yet the caller still gets
     * true.
     */
    private fun loadAndPlay(call: MethodCall) {
        val requestedEpoch = call.argument<Number>("epoch")?.toLong()
            ?: throw IllegalArgumentException("epoch_required")
        val requestedMediaId = call.argument<String>("mediaId")?.trim().orEmpty()
        val source = call.argument<String>("source")?.trim().orEmpty()
        require(requestedMediaId.isNotEmpty() && source.isNotEmpty()) { "media_id_and_source_required" }
        if (requestedEpoch < epoch || released) return
        epoch = requestedEpoch
        mediaId = requestedMediaId
        // A blank or missing role falls back to "main", which selects the 12 s first-frame budget.
        role = call.argument<String>("role")?.trim().orEmpty().ifEmpty { "main" }
        firstFrameRendered = false
        firstFrameRecoveryCount = 0
        PlayerDiagnostics.update(mapOf(
            "mediaId" to mediaId,
            "epoch" to epoch,
            "role" to role,
            "firstFrame" to false,
            "recoveryCount" to firstFrameRecoveryCount,
            "positionMs" to (call.argument<Number>("initialPositionMs")?.toLong() ?: 0L),
            "durationMs" to 0L
        ))
        loadStartedElapsedMs = SystemClock.elapsedRealtime()
        transitionCount += 1
        // Passing null stops image audio whatever its owner, so it never overlaps a new video
        // load.
        stopImageAudio(null)
        // Called after the epoch, mediaId and role are updated, so the stored summary describes
        // this load.
        recordProcessStateSummary()
        // Clears the previous load's watchdogs before new ones are armed further down.
        cancelWatchdogs()
        val engine = ensurePlayer()
        engine.repeatMode = if (call.argument<Boolean>("looping") == true) {
            Player.REPEAT_MODE_ONE
        } else {
            Player.REPEAT_MODE_OFF
        }
        engine.setMediaItem(
            MediaItem.Builder()
                .setMediaId(requestedEpoch.toString())
                .setUri(resolveUri(source))
                .build(),
            (call.argument<Number>("initialPositionMs")?.toLong() ?: 0L).coerceAtLeast(0L)
        )
        engine.prepare()
        // prepare runs even while suspended, so the media still buffers. Only play depends on the
        // subscription.
        if (subscriptionCanPlay()) engine.play()
        scheduleFirstFrameTimeout()
        mainHandler.postDelayed(playAckTimeout, PLAY_ACK_TIMEOUT_MS)
        emit("stateChanged", mapOf("state" to "preparing"))
        // Every 25th load (transitions 25, 50, 75…) also emits a full health snapshot.
        if (transitionCount % 25L == 0L) emit("health", healthSnapshot())
    }

    /**
     * Built lazily and reused. It has no video surface, and its listener reports through
     * emitImageAudio rather than emit.
     */
    private fun ensureImageAudioPlayer(): ExoPlayer {
        imageAudioPlayer?.let { return it }
        val engine = ExoPlayer.Builder(appContext)
            .setReleaseTimeoutMs(RELEASE_TIMEOUT_MS)
            .build()
        engine.setAudioAttributes(
            AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
            true
        )
        engine.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> emitImageAudio("imageAudioReady", emptyMap())
                    Player.STATE_ENDED -> emitImageAudio("imageAudioCompleted", emptyMap())
                }
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                if (playing) emitImageAudio("imageAudioStarted", emptyMap())
            }

            override fun onPlayerError(error: PlaybackException) {
                emitImageAudio("imageAudioError", mapOf(
                    "code" to error.errorCodeName,
                    "message" to (error.message ?: "Native image audio error").take(500),
                    "exceptionType" to error.javaClass.simpleName
                ))
            }
        })
        imageAudioPlayer = engine
        return engine
    }

    private fun playImageAudio(call: MethodCall) {
        val owner = call.argument<String>("owner")?.trim().orEmpty()
        val audioMediaId = call.argument<String>("mediaId")?.trim().orEmpty()
        val source = call.argument<String>("source")?.trim().orEmpty()
        require(owner.isNotEmpty() && audioMediaId.isNotEmpty() && source.isNotEmpty()) {
            "audio_owner_media_id_and_source_required"
        }
        // Owner and media id are stored before events can fire, so the events carry the new
        // values.
        imageAudioOwner = owner
        imageAudioMediaId = audioMediaId
        val engine = ensureImageAudioPlayer()
        engine.repeatMode = if (call.argument<Boolean>("looping") == true) {
            Player.REPEAT_MODE_ONE
        } else {
            Player.REPEAT_MODE_OFF
        }
        // The volume is clamped to 0..1. For example, 1.5 becomes 1, and a missing volume becomes
        // 1.
        engine.volume = (call.argument<Number>("volume")?.toFloat() ?: 1f).coerceIn(0f, 1f)
        engine.setMediaItem(MediaItem.fromUri(resolveAudioUri(source)))
        engine.prepare()
        if (subscriptionCanPlay()) engine.play()
    }

    /**
     * A null or blank owner stops unconditionally. A named owner stops playback only if it
     * currently owns the audio. The player is stopped and emptied but kept for reuse.
     */
    private fun stopImageAudio(requestedOwner: String?) {
        if (!requestedOwner.isNullOrBlank() && requestedOwner != imageAudioOwner) return
        imageAudioPlayer?.stop()
        imageAudioPlayer?.clearMediaItems()
        imageAudioOwner = ""
        imageAudioMediaId = ""
    }

    private fun resolveAudioUri(source: String): Uri {
        return when {
            source.startsWith("asset:///") ||
                source.startsWith("rawresource:///") ||
                source.startsWith("http://") ||
                source.startsWith("https://") ||
                source.startsWith("content://") ||
                source.startsWith("file://") -> Uri.parse(source)
            else -> Uri.fromFile(File(source))
        }
    }

    /**
     * Unlike emit, it does not check released, does not update PlayerDiagnostics, and tags events
     * with role image_audio and epoch -1. That keeps them apart from video events.
     */
    private fun emitImageAudio(type: String, fields: Map<String, Any>) {
        val payload = HashMap<String, Any>(fields.size + 4).apply {
            putAll(fields)
            put("type", type)
            put("audioOwner", imageAudioOwner)
            put("mediaId", imageAudioMediaId)
            put("role", "image_audio")
            put("epoch", -1L)
        }
        mainHandler.post {
            try {
                eventSink?.success(payload)
            } catch (error: Throwable) {
                Log.e(TAG, "EventChannel emit failed type=$type", error)
            }
        }
    }

    private fun resolveUri(source: String): Uri {
        return when {
            source.startsWith("http://") || source.startsWith("https://") ||
                source.startsWith("content://") || source.startsWith("file://") -> Uri.parse(source)
            else -> Uri.fromFile(File(source))
        }
    }

    private fun scheduleFirstFrameTimeout() {
        // Removing before posting keeps a single pending timeout, which is why re-arming after
        // recovery starts a fresh full interval.
        mainHandler.removeCallbacks(firstFrameTimeout)
        val timeout = if (role == "transition") TRANSITION_FIRST_FRAME_TIMEOUT_MS else FIRST_FRAME_TIMEOUT_MS
        mainHandler.postDelayed(firstFrameTimeout, timeout)
    }

    /**
     * Does nothing once a frame has been shown or the media was cleared. The first expiry seeks to
     * the current position, re-prepares and re-arms the timer. The second expiry reports the
     * failure and stops, so a main load gives up after about 24 s and a transition load after
     * about 16 s.
     */
    private fun handleFirstFrameTimeout() {
        if (firstFrameRendered || mediaId.isEmpty()) return
        val engine = player ?: return
        if (firstFrameRecoveryCount == 0) {
            firstFrameRecoveryCount = 1
            nativeGuard("FIRST_FRAME_RECOVERY") {
                emit("recovery", mapOf("reason" to "first_frame_timeout", "attempt" to 1))
                engine.seekTo(engine.currentPosition.coerceAtLeast(0L))
                engine.prepare()
                if (subscriptionCanPlay()) engine.play()
            }
            scheduleFirstFrameTimeout()
        } else {
            // Both watchdogs are cancelled before reporting, so nothing retries after the failure
            // has been reported.
            cancelWatchdogs()
            emitError("PLAYER_FIRST_FRAME_TIMEOUT", "No video frame was rendered after bounded recovery", null)
            nativeGuard("FIRST_FRAME_STOP") {
                engine.stop()
                engine.clearMediaItems()
            }
        }
    }

    /**
     * A null epoch skips the ordering check. A lower epoch is ignored, and an equal or higher one
     * is adopted. The player is kept and only its media removed, and image audio is left
     * untouched.
     */
    private fun clear(requestEpoch: Long?) {
        if (requestEpoch != null && requestEpoch < epoch) return
        requestEpoch?.let { epoch = it }
        cancelWatchdogs()
        firstFrameRendered = false
        mediaId = ""
        player?.stop()
        player?.clearMediaItems()
        emit("stateChanged", mapOf("state" to "idle"))
    }

    /**
     * Every change to READY, including after a seek or a rebuffer, resizes the texture and emits
     * initialized again.
     */
    override fun onPlaybackStateChanged(playbackState: Int) = nativeGuard("PLAYBACK_STATE_CHANGED") {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                emit("bufferingChanged", mapOf("isBuffering" to true))
                emit("stateChanged", mapOf("state" to "buffering"))
            }
            Player.STATE_READY -> {
                val engine = player ?: return@nativeGuard
                val size = engine.videoSize
                // The size is clamped to at least 1×1 because the video size can be 0×0 before the
                // first format is known.
                surfaceProducer?.setSize(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1))
                emit("initialized", mapOf(
                    "durationMs" to engine.duration.coerceAtLeast(0L),
                    "width" to size.width,
                    "height" to size.height
                ))
                emit("bufferingChanged", mapOf("isBuffering" to false))
                emit("stateChanged", mapOf("state" to "ready"))
            }
            Player.STATE_ENDED -> {
                cancelWatchdogs()
                emit("completed", emptyMap())
            }
            Player.STATE_IDLE -> emit("stateChanged", mapOf("state" to "idle"))
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        emit("stateChanged", mapOf("state" to if (isPlaying) "playing" else "paused"))
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) = nativeGuard("VIDEO_SIZE_CHANGED") {
        lastVideoWidth = videoSize.width
        lastVideoHeight = videoSize.height
        // Keeps the Flutter texture buffer matched to the decoded size. Width and height are also
        // kept for diagnostic snapshots.
        surfaceProducer?.setSize(videoSize.width.coerceAtLeast(1), videoSize.height.coerceAtLeast(1))
        emit("videoSizeChanged", mapOf(
            "width" to videoSize.width,
            "height" to videoSize.height,
            "decoder" to lastDecoderName
        ))
    }

    /**
     * Runs at most once per load, because loadAndPlay and clear reset the flag. It records startup
     * time and disarms both watchdogs.
     */
    override fun onRenderedFirstFrame() {
        if (firstFrameRendered) return
        firstFrameRendered = true
        PlayerDiagnostics.update(mapOf("firstFrame" to true))
        lastFirstFrameElapsedMs = SystemClock.elapsedRealtime()
        cancelWatchdogs()
        emit("firstFrame", mapOf(
            "startupMs" to (lastFirstFrameElapsedMs - loadStartedElapsedMs).coerceAtLeast(0L),
            "durationMs" to (player?.duration ?: 0L).coerceAtLeast(0L)
        ))
    }

    override fun onPlayerError(error: PlaybackException) {
        // Watchdogs are cancelled so that a recovery attempt is not layered on top of a reported
        // player error.
        cancelWatchdogs()
        emitError(error.errorCodeName, error.message ?: "Native player error", error)
        emit("playerDiagnosticSnapshot", playerDiagnosticSnapshot())
    }
    /**
     * Reattaches only when a cleanup came first. needsSurface is set only in onSurfaceCleanup,
     * since ensurePlayer attaches the first surface itself.
     */
    override fun onSurfaceAvailable() = nativeGuard("SURFACE_AVAILABLE") {
        if (!released && needsSurface) {
            player?.setVideoSurface(surfaceProducer?.surface)
            needsSurface = false
            PlayerDiagnostics.update(mapOf("surface" to "attached"))
        }
    }
    override fun onSurfaceCleanup() = nativeGuard("SURFACE_CLEANUP") {
        // The video output is detached before Flutter destroys the surface. The flag is set even
        // after release.
        if (!released) player?.setVideoSurface(null)
        needsSurface = true
        PlayerDiagnostics.update(mapOf("surface" to "detached"))
    }

    /**
     * Called by the host. It always reports memory figures. Playback is cleared only at
     * TRIM_MEMORY_RUNNING_CRITICAL or at TRIM_MEMORY_MODERATE and above, and only when
     * canClearPlaybackForMemoryTrim returns true for the player's current state.
     */
    fun onTrimMemory(level: Int) = nativeGuard("TRIM_MEMORY") {
        lastTrimLevel = level
        emit("memoryPressure", mapOf("level" to level) + memoryFields())
        if ((level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
                level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) &&
            player?.let { engine -> canClearPlaybackForMemoryTrim(engine.isPlaying, engine.playWhenReady, engine.playbackState == Player.STATE_BUFFERING || engine.playbackState == Player.STATE_READY) } == true
        ) {
            // The error is reported only when media is actually loaded. Stopping and clearing
            // happen either way.
            if (mediaId.isNotEmpty()) {
                cancelWatchdogs()
                emitError("PLAYER_MEMORY_PRESSURE", "Inactive playback buffers cleared under memory pressure", null)
            }
            player?.stop()
            player?.clearMediaItems()
        }
    }

    // Runs a native callback; failures stop the watchdogs and are reported instead of crashing.
    private inline fun nativeGuard(boundary: String, block: () -> Unit) {
        // Only Exception is caught, so Error subclasses still propagate. Any failure also disarms
        // the watchdogs.
        try {
            block()
        } catch (error: Exception) {
            cancelWatchdogs()
            emitError("NATIVE_BOUNDARY_$boundary", error.message ?: boundary, error)
            Log.e(TAG, "Native boundary failed: $boundary", error)
        }
    }

    /**
     * Logs with the current epoch, media and role, cuts the message to 500 characters, and
     * attaches the diagnostics snapshot as a string.
     */
    private fun emitError(code: String, message: String, error: Throwable?) {
        Log.e(TAG, "$code epoch=$epoch media=$mediaId role=$role", error)
        emit("playerError", mapOf(
            "code" to code,
            "message" to message.take(500),
            "exceptionType" to (error?.javaClass?.simpleName ?: ""),
            "player" to PlayerDiagnostics.snapshot().toString()
        ))
    }

    /**
     * Tags each event with epoch, mediaId and role as they stand at the call, and these keys
     * override same-named entries in fields. PlayerDiagnostics is updated at once. Delivery is
     * posted to the main thread, where the current sink is read.
     */
    private fun emit(type: String, fields: Map<String, Any>) {
        if (released) return
        val payload = HashMap<String, Any>(fields.size + 4).apply {
            putAll(fields)
            put("type", type)
            put("epoch", epoch)
            put("mediaId", mediaId)
            put("role", role)
        }
        PlayerDiagnostics.update(payload)
        mainHandler.post {
            try {
                eventSink?.success(payload)
            } catch (error: Throwable) {
                Log.e(TAG, "EventChannel emit failed type=$type", error)
            }
        }
    }

    /**
     * Reads live player position and duration together with the cached decoder, size, codec error
     * and recovery state.
     */
    private fun playerDiagnosticSnapshot() = mapOf(
        "mediaId" to mediaId,
        "epoch" to epoch,
        "positionMs" to (player?.currentPosition ?: 0L),
        "durationMs" to (player?.duration ?: 0L),
        "decoder" to lastDecoderName,
        "width" to lastVideoWidth,
        "height" to lastVideoHeight,
        "codecError" to lastCodecError,
        "firstFrame" to firstFrameRendered,
        "recoveryCount" to firstFrameRecoveryCount
    )
    /**
     * PSS values come in kilobytes and heap values in bytes. A 64 MB total heap with 16 MB free
     * reports 48 MB used.
     */
    private fun memoryFields(): Map<String, Any> {
        val debugInfo = Debug.MemoryInfo().also(Debug::getMemoryInfo)
        val runtime = Runtime.getRuntime()
        return mapOf(
            "totalPssKb" to debugInfo.totalPss,
            "nativePssKb" to debugInfo.nativePss,
            "dalvikPssKb" to debugInfo.dalvikPss,
            "javaHeapUsedBytes" to (runtime.totalMemory() - runtime.freeMemory()),
            "javaHeapMaxBytes" to runtime.maxMemory()
        )
    }
    /**
     * The count fields are 0 or 1, showing whether each object currently exists. A
     * lastFirstFrameAgeMs of -1 means no frame has rendered since the engine started.
     */
    private fun healthSnapshot() = mapOf(
        "textureId" to (surfaceProducer?.id() ?: -1L),
        "playerCount" to if (player == null) 0 else 1,
        "imageAudioPlayerCount" to if (imageAudioPlayer == null) 0 else 1,
        "surfaceCount" to if (surfaceProducer == null) 0 else 1,
        "decoderInitCount" to decoderInitCount,
        "decoderReleaseCount" to decoderReleaseCount,
        "transitionCount" to transitionCount,
        "lastTrimLevel" to lastTrimLevel,
        "lastFirstFrameAgeMs" to if (lastFirstFrameElapsedMs == 0L) {
            -1L
        } else {
            SystemClock.elapsedRealtime() - lastFirstFrameElapsedMs
        }
    ) + memoryFields()

    private fun PackageInfo.longVersionCodeCompat(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

    /**
     * Runs on the worker. When an exit record exists, it is journaled only for the listed reason
     * codes. When no record is available, a previous session journaled under the same versionCode
     * is logged as an interruption instead. Any exception leaves the flag unset so a later call
     * retries.
     */
    private fun collectPreviousDiagnostics() {
        if (previousDiagnosticsCollected) return
        try {
            val previousSession = ProcessLifecycleJournal.read(appContext)
            val exit = readPreviousExitInfo()
            if (exit != null) {
                val reason = exit["reason"] as Int
                // Exit reasons recorded as unexpected process deaths.
                val supported = setOf(
                    ApplicationExitInfo.REASON_UNKNOWN,
                    ApplicationExitInfo.REASON_SIGNALED,
                    ApplicationExitInfo.REASON_LOW_MEMORY,
                    ApplicationExitInfo.REASON_CRASH,
                    ApplicationExitInfo.REASON_CRASH_NATIVE,
                    ApplicationExitInfo.REASON_ANR,
                    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                    ApplicationExitInfo.REASON_DEPENDENCY_DIED,
                    ApplicationExitInfo.REASON_FREEZER,
                )
                if (reason in supported) {
                    val prefs = appContext.getSharedPreferences("melsatix_diagnostics", Context.MODE_PRIVATE)
                    // The installation id is created once and committed synchronously. If the
                    // commit fails, check throws and the collection is abandoned for a later
                    // retry.
                    val installationId = prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
                        check(prefs.edit().putString("installation_id", it).commit())
                    }
                    // The fingerprint combines the installation id, exit timestamp and reason, and
                    // nameUUIDFromBytes turns it into a stable id, so the same exit always yields
                    // the same entry id.
                    val fingerprint = "$installationId:exit:${exit["timestampMs"]}:$reason"
                    CrashJournal.append(appContext, JSONObject(exit)
                        .put("id", UUID.nameUUIDFromBytes(fingerprint.toByteArray(StandardCharsets.UTF_8)).toString())
                        .put("type", "PREVIOUS_PROCESS_EXIT_$reason")
                        .put("timeUtc", exit["timestampMs"])
                        .put("previousSession", previousSession ?: JSONObject.NULL))
                }
            } else if (previousSession != null &&
                previousSession.optLong("versionCode") == appContext.packageManager.getPackageInfo(appContext.packageName, 0).longVersionCodeCompat()
            ) {
                // Reuses the previous session's own id for the entry.
                CrashJournal.append(appContext, JSONObject()
                    .put("id", previousSession.getString("id"))
                    .put("type", "PREVIOUS_PROCESS_INTERRUPTED")
                    .put("timeUtc", previousSession.optLong("timestampUtc"))
                    .put("message", "Previous process ended; cause unavailable")
                    .put("previousSession", previousSession)
                    .put("androidSdk", Build.VERSION.SDK_INT))
            }
            previousDiagnosticsCollected = true
        } catch (error: Exception) {
            Log.w(TAG, "Unable to collect previous process diagnostics", error)
        }
    }

    /**
     * Does nothing below API 30. The UTF-8 bytes are clipped to 128, and readPreviousExitInfo
     * reads them back from the next process's exit record.
     */
    private fun recordProcessStateSummary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val summary = "epoch=$epoch;media=${mediaId.take(80)};role=${role.take(20)};" +
            "firstFrame=$firstFrameRendered;transitions=$transitionCount"
        runCatching {
            (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .setProcessStateSummary(summary.toByteArray(StandardCharsets.UTF_8).take(128).toByteArray())
        }.onFailure { Log.w(TAG, "Unable to store process state summary", it) }
    }

    /**
     * Asks for only the most recent exit of this package. Returns null below API 30, when there is
     * no record, or when reading fails.
     */
    private fun readPreviousExitInfo(): Map<String, Any>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return runCatching {
            val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val exit = manager.getHistoricalProcessExitReasons(appContext.packageName, 0, 1).firstOrNull() ?: return null
            mapOf(
                "reason" to exit.reason,
                "reasonName" to exitReasonName(exit.reason),
                "status" to exit.status,
                "description" to exit.description?.take(300).orEmpty(),
                "timestampMs" to exit.timestamp,
                "importance" to exit.importance,
                "pssKb" to exit.pss,
                "rssKb" to exit.rss,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "hardware" to Build.HARDWARE,
                "supportedAbis" to Build.SUPPORTED_ABIS.joinToString(",").take(200),
                "androidSdk" to Build.VERSION.SDK_INT,
                "androidRelease" to Build.VERSION.RELEASE,
                "memoryClassMb" to manager.memoryClass,
                "largeMemoryClassMb" to manager.largeMemoryClass,
                "isLowRamDevice" to manager.isLowRamDevice,
                "traceExcerpt" to exit.readExitTraceExcerpt(),
                "processStateSummary" to exit.processStateSummary?.let {
                    String(it, StandardCharsets.UTF_8).take(200)
                }.orEmpty()
            )
        }.onFailure { Log.w(TAG, "Unable to read previous process exit", it) }.getOrNull()
    }

    /**
     * A trace is read only for ANR exits. A single read returns at most 4096 characters, and fewer
     * if the reader yields less.
     */
    private fun ApplicationExitInfo.readExitTraceExcerpt(): String {
        if (reason != ApplicationExitInfo.REASON_ANR) return ""
        return runCatching {
            traceInputStream?.bufferedReader()?.use { reader ->
                val buffer = CharArray(4_096)
                val count = reader.read(buffer)
                if (count <= 0) "" else String(buffer, 0, count)
            }.orEmpty()
        }.onFailure { Log.w(TAG, "Unable to read previous process exit trace", it) }.getOrDefault("")
    }

    private fun exitReasonName(reason: Int) = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "JAVA_CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE_CRASH"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        else -> "UNKNOWN"
    }

    /**
     * Only the two one-shot watchdogs are cancelled. The position ticker keeps running.
     */
    private fun cancelWatchdogs() {
        mainHandler.removeCallbacks(firstFrameTimeout)
        mainHandler.removeCallbacks(playAckTimeout)
    }

    /**
     * The released flag is set first, so events stop before teardown. The player field is nulled
     * before release, so callbacks raised during release find no player. A failed or timed-out
     * release is logged and stored in preferences with the media id and epoch. The surface
     * producer is released after both players.
     */
    fun dispose() {
        if (released) return
        released = true
        cancelWatchdogs(); mainHandler.removeCallbacks(positionTicker)
        diagnosticsWorker.shutdown()
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
        val current = player
        player = null
        current?.let {
            try {
                it.removeListener(this); it.removeAnalyticsListener(analyticsListener); it.release()
            } catch (error: Throwable) {
                Log.e(TAG, "PLAYER_RELEASE_TIMEOUT_OR_FAILURE", error)
                // apply writes asynchronously, so dispose does not block on storage.
                appContext.getSharedPreferences("melsatix_playback_health", Context.MODE_PRIVATE).edit()
                    .putString("last_fatal_reason", "PLAYER_RELEASE_TIMEOUT")
                    .putString("last_media_id", mediaId)
                    .putLong("last_epoch", epoch)
                    .apply()
            }
        }
        val audioPlayer = imageAudioPlayer
        imageAudioPlayer = null
        audioPlayer?.let {
            runCatching { it.release() }
                .onFailure { error -> Log.e(TAG, "IMAGE_AUDIO_RELEASE_TIMEOUT_OR_FAILURE", error) }
        }
        try {
            surfaceProducer?.setCallback(null)
            surfaceProducer?.release()
        } catch (error: Exception) {
            Log.e(TAG, "SURFACE_RELEASE_FAILED", error)
        }
        surfaceProducer = null
    }
}
