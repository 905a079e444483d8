package ir.melsatix.tv

/** Whether playback may be cleared on a memory trim; never while playing or about to play. */
internal fun canClearPlaybackForMemoryTrim(
    isPlaying: Boolean,
    playWhenReady: Boolean,
    bufferingOrReady: Boolean,
): Boolean = !isPlaying && (!playWhenReady || !bufferingOrReady)
