package com.miteno.api

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.miteno.api.ads.AdListener
import com.miteno.api.ads.AdsProvider
import com.miteno.api.cast.CastConnector
import com.miteno.api.cast.CastState
import com.miteno.core.internal.playback.MiteNoImpl

/**
 * MiteNo — the entry point of the MiteNo SDK.
 *
 * One player covers VOD, Live and Live/DVR through a unified API. The host app
 * builds a [MiteNo] via [MiteNo.Builder] and drives playback through this
 * interface.
 *
 * Terminal errors are reported through [PlaybackListener.onError] with a
 * categorised [MiteNoError].
 */
public interface MiteNo {

    // ── Playback state ────────────────────────────────────────────────────────

    /** Current playback state. */
    public val state: PlaybackState

    /** Whether media is playing right now. */
    public val isPlaying: Boolean

    /** Current playhead position in ms. */
    public val currentPositionMs: Long

    /** Duration of the current item in ms. */
    public val durationMs: Long

    /** Buffered position (furthest point downloaded). */
    public val bufferedPositionMs: Long

    /** The item currently loaded, or `null` when nothing has been loaded. */
    public val currentItem: OGMediaItem?

    // ── Seek configuration ────────────────────────────────────────────────────

    /** Forward seek increment in ms — configured at build time. */
    public val seekForwardIncrementMs: Long

    /** Backward seek increment in ms — configured at build time. */
    public val seekBackwardIncrementMs: Long

    // ── Load ─────────────────────────────────────────────────────────────────

    /**
     * Loads a single item.
     *
     * @param startPositionMs where to start playback (default 0).
     * @param playWhenReady immediately start playback once buffered (default true).
     */
    public fun load(item: OGMediaItem, startPositionMs: Long = 0L, playWhenReady: Boolean = true)

    /**
     * Loads a playlist of items.
     *
     * @param startIndex index of the item to start from (default 0).
     * @param playWhenReady immediately start playback once buffered (default true).
     */
    public fun loadPlaylist(
        items: List<OGMediaItem>,
        startIndex: Int = 0,
        playWhenReady: Boolean = true,
    )

    /** Currently loaded playlist, in order. */
    public val playlist: List<OGMediaItem>

    /** Index of the item currently playing within [playlist]. */
    public val currentPlaylistIndex: Int

    /** Next item after [currentPlaylistIndex], or `null` if there is none. */
    public val nextPlaylistItem: OGMediaItem?

    /** Skips to the next playlist item. */
    public fun skipToNext()

    /** Retries playback after a failure. */
    public fun retry()

    // ── Transport controls ────────────────────────────────────────────────────

    public fun play()
    public fun pause()

    /** Seeks to [positionMs]. */
    public fun seekTo(positionMs: Long)

    /** Seeks forward by [seekForwardIncrementMs]. */
    public fun seekForward()

    /** Seeks backward by [seekBackwardIncrementMs]. */
    public fun seekBackward()

    /** Jumps to the live edge. */
    public fun seekToLiveEdge()

    // ── Live-specific state ──────────────────────────────────────────────────

    /** Live-window metadata, or `null` when not available. */
    public val liveInfo: LiveInfo?

    // ── Tracks ───────────────────────────────────────────────────────────────

    /** Text/subtitle tracks available for the current item. */
    public val textTracks: List<TextTrack>

    /** Audio tracks available for the current item. */
    public val audioTracks: List<AudioTrack>

    /** Selects an audio track by ID from [audioTracks]. */
    public fun selectAudioTrack(id: String)

    /** Video quality variants available for the current item. */
    public val videoQualities: List<VideoQuality>

    /** Selects a video quality by ID, or `null` for automatic selection. */
    public fun selectVideoQuality(id: String?)

    // ── Playback controls ────────────────────────────────────────────────────

    /** Playback speed multiplier. */
    public var playbackSpeed: Float

    /** Playback volume. */
    public var volume: Float

    /** Whether audio is muted. */
    public var isMuted: Boolean

    /** Whether the current item loops. */
    public var isLooping: Boolean

    /** Applies a buffering role to this player. */
    @InternalMiteNoApi
    public fun setBufferRole(role: OGBufferRole)

    /** Controls how volume is arbitrated. */
    public var volumeControlMode: VolumeControlMode

    /** Selects a text/subtitle track by ID, or `null` to disable subtitles. */
    public fun selectTextTrack(id: String?)

    /** Subtitle style. */
    public var subtitleStyle: SubtitleStyle

    // ── Thumbnails ───────────────────────────────────────────────────────────

    /** `true` when the current item has thumbnails available. */
    public val hasThumbnails: Boolean

    /** Returns the thumbnail covering [positionMs], or `null` when there is none. */
    public suspend fun getThumbnail(positionMs: Long): Bitmap?

    // ── Listeners ────────────────────────────────────────────────────────────

    public fun addListener(listener: PlaybackListener)
    public fun removeListener(listener: PlaybackListener)

    // ── Telemetry ────────────────────────────────────────────────────────────

    /** Current telemetry session ID, or `null` when there is none. */
    public val sessionId: String?

    /** Emits a host-defined view analytics event. */
    @InternalMiteNoApi
    public fun emitViewAnalytics(event: AnalyticsEvent)

    /** Registers an analytics listener. */
    public fun addAnalyticsListener(listener: OGAnalyticsListener)

    /** Unregisters a previously added analytics listener. */
    public fun removeAnalyticsListener(listener: OGAnalyticsListener)

    // ── Ads ──────────────────────────────────────────────────────────────────

    /** `true` while an ad is playing. */
    public val isPlayingAd: Boolean

    /** Content-media timestamps of scheduled ads. */
    public val adCuePositionsMs: List<Long>

    // ── Cast ─────────────────────────────────────────────────────────────────

    /** Cast connector for this instance, if any. */
    public val castConnector: CastConnector?

    /** True while a Cast session is active. */
    public val isCasting: Boolean

    /** Current Cast connection state. */
    public val castState: CastState

    /** Display name of the connected receiver, or null when there is none. */
    public val castDeviceName: String?

    // ── Ad lifecycle listener ─────────────────────────────────────────────────

    /** Registers an [AdListener]. */
    public fun addAdListener(listener: AdListener)

    /** Unregisters a previously added [AdListener]. */
    public fun removeAdListener(listener: AdListener)

    /** Requests a skip of the currently playing ad. */
    public fun skipAd()

    /** Reports a click on the currently playing ad. */
    public fun clickAd()

    // ── Host-owned ad ViewGroup ──────────────────────────────────────────────

    /**
     * Sets the host-owned ad [ViewGroup] for the overlay slot.
     *
     * @param viewGroup the ad container, or `null` to clear it.
     */
    @InternalMiteNoApi
    public fun setSlotAdViewGroup(viewGroup: ViewGroup?)

    /**
     * Sets the ad view container.
     *
     * @param viewGroup the ad container, typed as [Any], or `null` to clear it.
     */
    @InternalMiteNoApi
    public fun setAdViewGroup(viewGroup: Any?)

    // ── Lifecycle ────────────────────────────────────────────────────────────

    public fun release()

    // ── Internal ─────────────────────────────────────────────────────────────

    /**
     * Underlying playback engine. **Do not call this from application code** —
     * it is not part of the stable API.
     */
    @InternalMiteNoApi
    public val engine: Any

    // ── Entitlement ──────────────────────────────────────────────────────────

    /** `true` when the player is licensed. */
    @InternalMiteNoApi
    public val isLicensed: Boolean

    /**
     * Builder for [MiteNo]. All parameters have defaults — only
     * [context] is required.
     *
     * @param context any context — its `applicationContext` is passed to the player.
     */
    public class Builder(private val context: Context) {

        /**
         * Both increments start at DEFAULT_SEEK_INCREMENT_MS (10 000 ms) and only change together,
         * through setSeekIncrements.
         */
        private var seekForwardMs: Long = DEFAULT_SEEK_INCREMENT_MS
        private var seekBackwardMs: Long = DEFAULT_SEEK_INCREMENT_MS
        /**
         * Both stay null unless set. Their setters also accept null, which clears a value set
         * earlier.
         */
        private var adsProvider: AdsProvider? = null
        private var castConnector: CastConnector? = null
        private var progressIntervalMs: Long = DEFAULT_PROGRESS_INTERVAL_MS
        private var targetBufferBytes: Int = DEFAULT_TARGET_BUFFER_BYTES
        /**
         * Stays null unless setLicenseKey is called. Null is handed to the player unchanged.
         */
        private var licenseKey: String? = null
        private var standbyBufferProfile: OGBufferProfile? = null

        /**
         * Sets the forward / backward seek increments. Defaults to 10 s each.
         */
        public fun setSeekIncrements(forwardMs: Long, backwardMs: Long): Builder = apply {
            // Zero is rejected as well as negatives. A failing check throws
            // IllegalArgumentException before either field is written, so the builder keeps its
            // previous pair of increments.
            require(forwardMs > 0 && backwardMs > 0) { "seek increments must be positive" }
            seekForwardMs = forwardMs
            seekBackwardMs = backwardMs
        }

        /** Sets the [AdsProvider]. */
        public fun setAdsProvider(provider: AdsProvider?): Builder = apply { adsProvider = provider }

        /** Sets the [CastConnector]. */
        public fun setCastConnector(connector: CastConnector?): Builder = apply { castConnector = connector }

        /**
         * Sets the progress update interval. Defaults to 250 ms; must be at
         * least 100 ms.
         */
        public fun setProgressUpdateInterval(intervalMs: Long): Builder = apply {
            // Exactly 100 passes, while 99 throws IllegalArgumentException. On failure the
            // previously set interval is kept.
            require(intervalMs >= 100) { "progress interval must be at least 100 ms" }
            progressIntervalMs = intervalMs
        }

        /**
         * Sets the target buffer size in **bytes**. Defaults to 32 MB; must
         * be at least 4 MB.
         */
        public fun setTargetBufferBytes(bytes: Int): Builder = apply {
            // The minimum is 4 * 1024 * 1024 = 4 194 304 bytes. Because the value is an Int, the
            // largest accepted size is Int.MAX_VALUE, just under 2 GiB. Failing input throws
            // before the field changes.
            require(bytes >= 4 * 1024 * 1024) {
                "target buffer must be at least 4MB"
            }
            targetBufferBytes = bytes
        }

        /** Sets the MiteNo license key. A `null` key is accepted. */
        public fun setLicenseKey(licenseKey: String?): Builder = apply { this.licenseKey = licenseKey }

        /** Sets the optional standby [OGBufferProfile]. */
        public fun setStandbyBufferProfile(profile: OGBufferProfile?): Builder = apply {
            // Null clears a profile set earlier.
            standbyBufferProfile = profile
        }

        /**
         * Each call creates a new player from the builder's current values, so one builder can
         * produce several players. Only context.applicationContext is passed on, never the context
         * given to the builder.
         */
        public fun build(): MiteNo = MiteNoImpl(
            appContext = context.applicationContext,
            seekForwardIncrementMs = seekForwardMs,
            seekBackwardIncrementMs = seekBackwardMs,
            adsProvider = adsProvider,
            castConnector = castConnector,
            progressIntervalMs = progressIntervalMs,
            targetBufferBytes = targetBufferBytes,
            licenseKey = licenseKey,
            bufferProfile = standbyBufferProfile,
        )
    }

    /**
     * These are the values the Builder starts from. Changing one changes the default for every
     * player built without the matching setter.
     */
    public companion object {
        /**
         * 10_000 ms is 10 s, used for both forward and backward seeks.
         */
        public const val DEFAULT_SEEK_INCREMENT_MS: Long = 10_000L
        /**
         * At 250 ms the player gives four onProgress callbacks per second. The setter's 100 ms
         * floor allows up to ten per second.
         */
        public const val DEFAULT_PROGRESS_INTERVAL_MS: Long = 250L

        /** Default target buffer — 32 MB. */
        public const val DEFAULT_TARGET_BUFFER_BYTES: Int = 32 * 1024 * 1024
    }
}
