package com.miteno.api

/**
 * A single telemetry event.
 *
 * Each event carries the session's [sessionId] and the currently-loaded [assetUrl], which are
 * set by the player module itself.
 */
public sealed class AnalyticsEvent {
    /**
     * Declared in the class body rather than a constructor, so data-class equals, hashCode,
     * toString and copy ignore it: two events differing only here compare equal, and a copy starts
     * with null. On the data objects such as Play or Pause there is one shared instance, so this
     * holds whatever value was last assigned to it.
     */
    public var sessionId: String? = null
        /**
         * Only code in the player module can assign it; apps read it, and see null until the
         * module sets it.
         */
        internal set

    /**
     * Like sessionId, this lies outside data-class equality and copy, and is shared across every
     * use of a data-object event.
     */
    public var assetUrl: String? = null
        /**
         * Assignable only within the player module, so listeners cannot change the reported asset.
         */
        internal set

    /** Playback startup completed; [startupMs] is the time it took. */
    public data class PlaybackStarted(val startupMs: Long) : AnalyticsEvent()

    /** Playback started or resumed. */
    public data object Play : AnalyticsEvent()

    /** Playback paused. */
    public data object Pause : AnalyticsEvent()

    /** Playback transitioned into the buffering phase. */
    public data class BufferStart(val reason: BufferReason) : AnalyticsEvent()

    /** Playback transitioned out of the buffering phase. */
    public data object BufferEnd : AnalyticsEvent()

    /** A seek from [fromMs] to [toMs]. */
    public data class Seek(val fromMs: Long, val toMs: Long) : AnalyticsEvent()

    /** The active video track / rendition changed. */
    public data class BitrateChanged(
        val bitrate: Int,
        val width: Int,
        val height: Int,
        val frameRate: Float
    ) : AnalyticsEvent()

    /** The active audio track changed. */
    public data class AudioTrackChanged(val id: String, val language: String?) : AnalyticsEvent()

    /** The active text track changed (or was cleared, when [id] is null). */
    public data class TextTrackChanged(val id: String?, val language: String?) : AnalyticsEvent()

    /** Quality telemetry snapshot. */
    public data class QualitySnapshot(
        val positionMs: Long,
        val bufferedMs: Long,
        val bandwidthEstimateBps: Long,
        val droppedFramesTotal: Int,
        val liveLatencyMs: Long? = null,
        val atLiveEdge: Boolean? = null
    ) : AnalyticsEvent()

    /** [count] frames were dropped over [elapsedMs]. */
    public data class DroppedFrames(val count: Int, val elapsedMs: Long) : AnalyticsEvent()

    /** An error was observed. */
    public data class Error(val error: MiteNoError) : AnalyticsEvent()

    /** The asset played through to its end. */
    public data object Complete : AnalyticsEvent()

    /** DRM keys finished loading. */
    public data object DrmKeysLoaded : AnalyticsEvent()

    /** Playback was recovered for [reason] at [positionMs]. */
    public data class PlaybackRecovered(
        val reason: RecoveryReason,
        val positionMs: Long
    ) : AnalyticsEvent()

    /** The volume (or mute state) changed. */
    public data class VolumeChanged(val volume: Float, val muted: Boolean) : AnalyticsEvent()

    /** Entered or exited fullscreen mode. */
    public data class FullscreenChanged(val isFullscreen: Boolean) : AnalyticsEvent()

    /** Entered or exited Picture-in-Picture mode. */
    public data class PictureInPictureChanged(val isActive: Boolean) : AnalyticsEvent()

    /** The device orientation changed to [orientation]. */
    public data class OrientationChanged(val orientation: DeviceOrientation) : AnalyticsEvent()

    /** A vertical-feed item at [index] was shown. */
    public data class VerticalFeedImpression(val index: Int, val url: String) : AnalyticsEvent()

    /** A vertical-feed item at [index] looped; [loopCount] is the number of loops so far. */
    public data class VerticalFeedItemLooped(val index: Int, val loopCount: Int) : AnalyticsEvent()

    /**
     * A vertical-feed item stopped being the active item. [watchTimeMs] is how long it was watched
     * and [loopCount] the number of loops so far.
     */
    public data class VerticalFeedItemWatched(
        val index: Int,
        val url: String,
        val watchTimeMs: Long,
        val loopCount: Int
    ) : AnalyticsEvent()
}
