package com.miteno.api

import com.miteno.api.cast.CastState

/**
 * Callback interface for player events — attach via [MiteNo.addListener].
 *
 * Default implementations are empty, so consumers only override the
 * callbacks they care about.
 */
public interface PlaybackListener {

    /** Top-level state transition. */
    public fun onStateChanged(state: PlaybackState) {}

    /** Cast session state transition. */
    public fun onCastStateChanged(state: CastState) {}

    /** Fires whenever [MiteNo.isPlaying] flips. */
    public fun onIsPlayingChanged(isPlaying: Boolean) {}

    /**
     * Like every callback in this interface these have empty bodies, so overriding only the ones
     * needed is enough and the rest are silently ignored. This interface defines no ordering
     * between onPlay, onPause and onResume.
     */
    public fun onPlay() {}
    public fun onPause() {}
    public fun onResume() {}
    /** Seek se zahájil z [fromMs] na [toMs]. */
    public fun onSeekStarted(fromMs: Long, toMs: Long) {}
    /** Seek se dokončil na [positionMs]. */
    public fun onSeekCompleted(positionMs: Long) {}
    /** Přehrávání se dokončilo. */
    public fun onPlaybackCompleted() {}

    // ── Playlist transitions ─────────────────────────────────────────────────

    /** Playlist advanced to [index] / [item]. */
    public fun onPlaylistItemChanged(index: Int, item: OGMediaItem) {}

    /** Playlist přeskočil z [fromIndex] na [toIndex]. */
    public fun onPlaylistItemSkipped(fromIndex: Int, toIndex: Int) {}

    // ── Error ────────────────────────────────────────────────────────────────

    /** Playback selhal s chybou [error]. */
    public fun onError(error: MiteNoError) {}

    /** DRM session byla obnovena z důvodu [reason]. */
    public fun onDrmSessionRenewed(reason: DrmRenewalReason) {}

    // ── Live-specific ────────────────────────────────────────────────────────

    /** Playhead moved to or away from the live edge. */
    public fun onLiveEdgeChanged(atLiveEdge: Boolean) {}

    // ── Progress ─────────────────────────────────────────────────────────────

    /**
     * Emitted on the interval configured via
     * [MiteNo.Builder.setProgressUpdateInterval] (default 250 ms).
     */
    public fun onProgress(positionMs: Long, bufferedMs: Long, durationMs: Long) {}
}
