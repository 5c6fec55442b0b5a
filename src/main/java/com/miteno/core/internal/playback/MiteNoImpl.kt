/*
 * Implements the MiteNo player API on a Media3 ExoPlayer, with an optional cast player that can
 * take over as activePlayer. Construction checks the license key and builds the ExoPlayer with a
 * chosen load control, a DRM session manager per item, a data source that reads through the
 * download cache when the downloads module is present, and local ad insertion for timeline ads
 * providers; slot ads providers instead run through a SlotAdsBridge that holds content paused.
 * load, loadPlaylist, retry and playlist advance all pass through loadItem, which resets per-item
 * analytics, DRM-renewal and ad state before preparing the active player. Playback, ad and
 * analytics listener sets receive the callbacks, and handlePlaybackError absorbs live-window, DRM
 * and codec errors before they are reported.
 */
package com.miteno.core.internal.playback

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ads.AdsLoader
import com.miteno.api.AnalyticsEvent
import com.miteno.api.AudioTrack
import com.miteno.api.DrmConfig
import com.miteno.api.DrmRenewalReason
import com.miteno.api.DrmScheme
import com.miteno.api.LiveInfo
import com.miteno.api.OGAnalyticsListener
import com.miteno.api.OGBufferProfile
import com.miteno.api.OGBufferRole
import com.miteno.api.OGMediaItem
import com.miteno.api.MiteNo
import com.miteno.api.PlaybackListener
import com.miteno.api.PlaybackState
import com.miteno.api.RecoveryReason
import com.miteno.api.StreamType
import com.miteno.api.SubtitleStyle
import com.miteno.api.TextTrack
import com.miteno.api.VideoQuality
import com.miteno.api.VolumeControlMode
import com.miteno.api.ads.AdInfo
import com.miteno.api.ads.AdListener
import com.miteno.api.ads.AdTagConfig
import com.miteno.api.ads.AdsProvider
import com.miteno.api.ads.OGAdError
import com.miteno.api.ads.SlotAdsProvider
import com.miteno.api.ads.TimelineAdsProvider
import com.miteno.api.cast.CastConnector
import com.miteno.api.cast.CastState
import com.miteno.internal.live.LiveProgress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Internal Media3-backed implementation of [MiteNo].
 */
internal class MiteNoImpl(
    val appContext: Context,
    override val seekForwardIncrementMs: Long,
    override val seekBackwardIncrementMs: Long,
    val adsProvider: AdsProvider?,
    override val castConnector: CastConnector?,
    @JvmField val progressIntervalMs: Long,
    targetBufferBytes: Int,
    licenseKey: String?,
    bufferProfile: OGBufferProfile?,
) : MiteNo {

    /**
     * Evaluated once, at construction. A Licensed verdict logs its licensee, edition and expiry
     * and yields true; an Unlicensed verdict logs its reason and yields false; any other verdict
     * also yields false, with no log line.
     */
    override val isLicensed: Boolean = when (val verdict = LicenseVerifier.verifyLicense(appContext, licenseKey)) {
        is Licensed -> {
            Log.i("MiteNo", "licensed to ${verdict.licensee} (${verdict.edition}, through ${verdict.exp})")
            true
        }
        is Unlicensed -> {
            Log.w(
                "MiteNo",
                "unlicensed build — ${verdict.reason}; watermark shown. Contact your MiteNo representative for a license key.",
            )
            false
        }
        else -> false
    }

    /** HTTP client for DRM license requests and thumbnail tracks. */
    val httpClient: OkHttpClient = timeoutClient.value

    /** DRM renewal state. */
    val drmRenewalState = DrmRenewalState()
    /**
     * Used as the DRM session manager whenever the current item has neither a DRM config nor a
     * cached offline license.
     */
    val drmSessionProvider = DefaultDrmSessionManagerProvider()

    /**
     * The helpers take the player as an explicit argument and read its current state on each call,
     * so the ExoPlayer factories set up in the exoPlayer initializer always see the item that is
     * loaded at that moment.
     */
    companion object {
        /** Shared default client; [timeoutClient] derives from it with a 15 s call timeout. */
        val baseClient = lazy { OkHttpClient() }
        // newBuilder shares the base client's connection pool and dispatcher, so both clients
        // reuse the same connections.
        val timeoutClient = lazy {
            baseClient.value.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()
        }

        // Used when the item's DRM config gives no pauseRenewalThresholdMs.
        const val DEFAULT_DRM_TTL_MS = DrmConfig.DEFAULT_PAUSE_RENEWAL_THRESHOLD_MS

        /** Builds a DRM session manager for the current item, applying a cached
         *  offline license when one exists. */
        fun createDrmSessionManager(
            player: MiteNoImpl,
            mediaItem: MediaItem,
        ): DrmSessionManager {
            // Reads currentItem rather than the Media3 item passed in, so the DRM setup follows
            // whatever loadItem stored last.
            val item = player.currentItem
            val config = item?.drm
            val cachedLicense = if (item != null) player.drmLicenseLookup(item) else null
            // Example: an item with no DRM config and no cached license skips DRM setup and gets
            // the default provider's manager.
            if (config == null && cachedLicense == null) {
                return player.drmSessionProvider.get(mediaItem)
            }
            // A null scheme, for an offline-only item, falls through to the Widevine UUID, as does
            // any scheme other than PlayReady or ClearKey.
            val scheme = config?.scheme
            val uuid = when (scheme) {
                DrmScheme.PLAYREADY -> C.PLAYREADY_UUID
                DrmScheme.CLEARKEY -> C.CLEARKEY_UUID
                else -> C.WIDEVINE_UUID
            }
            // Without a DRM config only the cached offline license is used.
            val effectiveConfig = config ?: DrmConfig.Builder("https://offline.invalid").build()
            // Multi-session is on only when the config asks for it; an offline-only item always
            // uses a single session.
            val builder = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(config?.multiSession ?: false)
            // item is non-null here, because reaching this line needs either a config (read from
            // item) or a cached license (looked up only for a non-null item).
            val manager = builder
                .build(LicenseCallback(effectiveConfig, item!!, player.httpClient))
            // Passes the cached bytes as the offline key set id in playback mode, so the manager
            // plays with the stored license.
            cachedLicense?.let { manager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, it) }
            return manager
        }

        /** Returns the cached offline license for [item], or null when there is none or it has expired. */
        fun fetchCachedDrmLicense(player: MiteNoImpl, item: OGMediaItem): ByteArray? {
            // Returns null when the downloads module is unavailable or the URL has no metadata
            // entry.
            val engine = OGDownloadsFacade.getInstanceIfAvailable(player.appContext)
            val fileMeta = engine?.metaStore?.getEntry(item.url) ?: return null
            val expiresAt = fileMeta.licenseExpiry
            // A null expiry means the license never expires. The check is inclusive: an expiry
            // equal to the current time already counts as expired.
            if (expiresAt != null && expiresAt <= System.currentTimeMillis()) return null // expired
            return fileMeta.licenseData
        }

        /** Reads through the download cache when the downloads module is available. */
        fun createDataSource(player: MiteNoImpl): DataSource {
            // When the downloads module exists, every read goes through its cache factory, so
            // downloaded segments play offline; otherwise a plain default data source is used.
            val engine = OGDownloadsFacade.getInstanceIfAvailable(player.appContext)
            val factory: DataSource.Factory = engine?.cacheDataSourceFactory?.value
                ?: DefaultDataSource.Factory(player.appContext)
            return factory.createDataSource()
        }

        /** Lazily creates the ads loader of a timeline ads provider. */
        fun getOrCreateAdsLoader(player: MiteNoImpl): AdsLoader? {
            // Returns null for slot providers or no provider, which leaves the ExoPlayer with no
            // local ad insertion.
            val provider = player.adsProvider as? TimelineAdsProvider ?: return null
            // Creates the loader once and shares it with loadItem, which fills the same field. A
            // result that is not a Media3 AdsLoader leaves it null, so creation is tried again on
            // the next call.
            if (player.adsLoader == null) {
                player.adsLoader = provider.createAdsLoader(player.adsCallbacks) as? AdsLoader
            }
            return player.adsLoader
        }

        // Null until setAdViewGroup supplies a provider; read on each request, so a later call
        // takes effect for the next ad load.
        fun getAdViewGroup(player: MiteNoImpl): ViewGroup? = player.adViewProvider?.adViewGroup
    }

    /**
     * Held as a function so createDrmSessionManager looks up cached licenses through the player
     * rather than calling the downloads facade directly.
     */
    val drmLicenseLookup: (OGMediaItem) -> ByteArray? = { fetchCachedDrmLicense(this, it) }

    /**
     * Copy-on-write sets let a listener add or remove itself while a dispatch loop runs, since
     * each loop works on a snapshot; adding the same listener twice has no effect.
     */
    @JvmField val playbackListeners = CopyOnWriteArraySet<PlaybackListener>()
    val listeners get() = playbackListeners
    val analyticsListeners = CopyOnWriteArraySet<OGAnalyticsListener>()
    @JvmField val adListeners = CopyOnWriteArraySet<AdListener>()
    var adViewProvider: AdViewProvider? = null
    var adsLoader: AdsLoader? = null
    @JvmField var currentAd: AdInfo? = null
    /** Forwards ads callbacks to the API listeners. */
    val adsCallbacks = AdsCallbackForwarder(this)
    /**
     * Exists only for slot ads providers. Its lambdas read exoPlayer lazily, so the forward
     * reference to a field built later is only resolved when the bridge calls them.
     */
    @JvmField val slotAdsController: SlotAdsBridge? = if (adsProvider is SlotAdsProvider) {
        SlotAdsBridge(
            base = adsCallbacks,
            setContentPlayWhenReady = { exoPlayer.playWhenReady = it },
            emitAdProgress = { ad, pos, dur -> dispatchProgress(ad, pos, dur) },
            emitSkippableChanged = { ad, skip, offset -> dispatchSkippable(ad, skip, offset) },
            emitPlaybackCompleted = {
                listeners.forEach { it.onPlaybackCompleted() }
                playNextItem()
            },
            scheduleEndedWatchdog = { action ->
                val handler = Handler(Looper.getMainLooper())
                val runnable = Runnable { action() }
                handler.postDelayed(runnable, 15_000L)
                ({ handler.removeCallbacks(runnable) })
            },
        )
    } else {
        null
    }
    /**
     * Null without a buffer profile, in which case setBufferRole has no effect.
     */
    val bufferController =
        bufferProfile?.let { ProfileLoadControl(targetBufferBytes, it) }

    /**
     * The custom load control is used when a buffer profile was given; otherwise a default one
     * targets targetBufferBytes and does not let time thresholds override the byte target.
     */
    @JvmField val exoPlayer: ExoPlayer = run {
        // Media3 calls this for each media item it prepares, which builds a fresh DRM manager for
        // the current item.
        val provider = DrmSessionManagerProvider {
            createDrmSessionManager(this, it)
        }
        ExoPlayer.Builder(appContext, RenderersFactory(appContext))
            .setLoadControl(
                bufferController ?: DefaultLoadControl.Builder()
                    .setTargetBufferBytes(targetBufferBytes)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build(),
            )
            .setMediaSourceFactory(
                DefaultMediaSourceFactory { createDataSource(this) }
                    .setDrmSessionManagerProvider(provider)
                    // Timeline ads are inserted locally through the ads loader.
                    .setLocalAdInsertionComponents(
                        { _ -> getOrCreateAdsLoader(this) },
                        { getAdViewGroup(this) },
                    ),
            )
            .setSeekForwardIncrementMs(seekForwardIncrementMs)
            .setSeekBackIncrementMs(seekBackwardIncrementMs)
            .build()
    }

    /**
     * Holds a copy of the list passed to loadPlaylist; load() empties it again.
     */
    override var playlist: List<OGMediaItem> = emptyList()
        private set
    /**
     * -1 means no playlist. Example: after loadPlaylist with startIndex 0, playNextItem loads
     * index 1 and sets this to 1.
     */
    var playlistIndex = -1

    /** Emits analytics events for the local player. */
    val playbackAnalytics = PlaybackAnalyticsListener(
        player = exoPlayer,
        liveInfoProvider = { liveInfo },
        dispatch = { dispatchAnalyticsEvent(it) },
    )

    @JvmField var bookmarkMs: Long = 0
    /**
     * The position the current item was loaded at; retry reloads on-demand items from here, not
     * from where playback stopped.
     */
    @JvmField var startPositionMs: Long = 0
    var contentStarted = false
    /**
     * Reset to -1 by every loadItem call.
     */
    var pendingSeekMs: Long = -1
    /**
     * Counter and window start for silent codec restarts in handlePlaybackError, which allows two
     * per 60 s window.
     */
    var codecRecoveryCount = 0
    var codecErrorWindowStartMs = 0L

    /**
     * Attached to whichever player is active; switchToCastPlayer moves it from the ExoPlayer to
     * the cast player.
     */
    val playerListener = PlayerEventListener(this)

    override var castState: CastState = CastState.NOT_CONNECTED
        internal set
    override var castDeviceName: String? = null
        internal set

    val castBridge = CastSessionBridge(this)

    /** Null when there is no cast connector or it does not return a Media3 player. */
    val castPlayer: Player? =
        castConnector?.createCastPlayer(castBridge) as? Player

    /**
     * Most API calls go through this, while looping, ad cues, DRM renewal and error recovery
     * always use the ExoPlayer.
     */
    @JvmField var activePlayer: Player = exoPlayer
    val localPlayer get() = exoPlayer

    /**
     * Runs in declaration order, after exoPlayer and playbackAnalytics exist and before
     * mainHandler and the tickers are initialized.
     */
    init {
        exoPlayer.addAnalyticsListener(playbackAnalytics)
        exoPlayer.addListener(playerListener)
    }

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    val liveEdgeTicker = LiveEdgeTicker(this)
    val progressTicker = ProgressTicker(this)
    /** Live-edge state last reported by [liveEdgeTicker]; null until the first report. */
    var lastAtLiveEdge: Boolean? = null

    /**
     * The user-facing volume saved while muted; unmuting writes it back to the player.
     */
    var volumeBeforeMute = 1f
    private var muted = false

    /**
     * Switching to DEVICE mode sets the active player's own gain to full, so only the device
     * volume changes loudness.
     */
    override var volumeControlMode: VolumeControlMode = VolumeControlMode.DEVICE
        set(value) {
            field = value
            if (value == VolumeControlMode.DEVICE) activePlayer.volume = 1f
        }
    override var subtitleStyle: SubtitleStyle = SubtitleStyle.DEFAULT
    var thumbnailTrack: ThumbnailTrack? = null

    override var currentItem: OGMediaItem? = null
        private set
    /** Analytics session identifier. */
    override var sessionId: String? = null
        private set

    /**
     * Forwards bridge progress to every ad listener; used by the slot ads bridge.
     */
    fun dispatchProgress(ad: AdInfo, position: Long, duration: Long) {
        adListeners.forEach { it.onAdProgress(ad, position, duration) }
    }

    fun dispatchSkippable(ad: AdInfo, skippable: Boolean, offset: Long) {
        adListeners.forEach { it.onAdSkippableStateChanged(ad, skippable, offset) }
    }

    /**
     * False whenever no cast player exists, even if activePlayer was changed elsewhere.
     */
    override val isCasting: Boolean
        get() = castPlayer != null && activePlayer === castPlayer

    /**
     * Does nothing without a current item. Example: an on-demand item loaded at 42 000 ms restarts
     * at 42 000 ms; any other stream type reloads at 0, which loadItem treats as the default
     * position.
     */
    override fun retry() {
        val item = currentItem ?: return
        val positionMs = if (item.streamType == StreamType.VOD) startPositionMs else 0L
        loadItem(item, positionMs, playWhenReady = true)
    }

    /**
     * Any state other than buffering, ready or ended, including Media3's idle state, maps to IDLE.
     */
    override val state: PlaybackState
        get() = when (activePlayer.playbackState) {
            Player.STATE_BUFFERING -> PlaybackState.BUFFERING
            Player.STATE_READY -> PlaybackState.READY
            Player.STATE_ENDED -> PlaybackState.ENDED
            else -> PlaybackState.IDLE
        }

    override val isPlaying: Boolean get() = activePlayer.isPlaying
    /**
     * Negative positions from the player are reported as 0.
     */
    override val currentPositionMs: Long get() = activePlayer.currentPosition.coerceAtLeast(0)

    /**
     * An unknown duration (C.TIME_UNSET) is reported as 0, so callers cannot tell it apart from an
     * empty item.
     */
    override val durationMs: Long
        get() {
            val duration = activePlayer.duration
            if (duration != C.TIME_UNSET) return duration.coerceAtLeast(0)
            return 0
        }

    override val bufferedPositionMs: Long get() = activePlayer.bufferedPosition.coerceAtLeast(0)

    /**
     * Always the local ExoPlayer, even while the cast player is active.
     */
    override val engine: Any get() = exoPlayer

    /**
     * Clears the playlist first, so a later playlist advance finds no next entry.
     */
    override fun load(item: OGMediaItem, positionMs: Long, playWhenReady: Boolean) {
        playlist = emptyList()
        playlistIndex = -1
        loadItem(item, positionMs, playWhenReady)
    }

    /**
     * Example: three items with startIndex 3 fail the second check with IllegalArgumentException;
     * the list is copied so later changes to the caller's list do not affect playback.
     */
    override fun loadPlaylist(items: List<OGMediaItem>, startIndex: Int, playWhenReady: Boolean) {
        require(items.isNotEmpty()) { "playlist must not be empty" }
        require(startIndex >= 0 && startIndex < items.size) { "startIndex out of bounds" }
        playlist = items.toList()
        playlistIndex = startIndex
        loadItem(items[startIndex], positionMs = 0, playWhenReady = playWhenReady)
        // Listeners are told of the item only after loadItem has stored and prepared it.
        listeners.forEach { it.onPlaylistItemChanged(startIndex, items[startIndex]) }
    }

    override val currentPlaylistIndex: Int get() = playlistIndex

    /**
     * With no playlist the index is -1, so this reads index 0 of an empty list and returns null.
     */
    override val nextPlaylistItem: OGMediaItem? get() = playlist.getOrNull(playlistIndex + 1)

    /**
     * At the last entry nothing happens and no event fires; otherwise listeners get the skip event
     * before playNextItem emits the item-changed event.
     */
    override fun skipToNext() {
        val current = playlistIndex
        val next = current + 1
        if (playlist.getOrNull(next) == null) return
        listeners.forEach { it.onPlaylistItemSkipped(current, next) }
        playNextItem()
    }

    /**
     * During a slot ad break, play resumes the ad instead of content.
     */
    override fun play() {
        slotAdsController?.let { slots ->
            val provider = slots.provider
            if (slots.inAdBreak && provider != null) {
                provider.resumeAd()
                return
            }
        }
        // Renew the DRM session before resuming once the pause threshold has passed.
        val pausedAt = drmRenewalState.pausedAtMs
        // Only the local player with a DRM item and a recorded pause time is checked. Example:
        // ttlMs 30 000, pausedAtMs 100 000, clock 131 000 gives 31 000 ≥ 30 000, so the session is
        // renewed.
        if (activePlayer === exoPlayer && currentItem?.drm != null && pausedAt != null) {
            if (drmRenewalState.clock() - pausedAt >= drmRenewalState.ttlMs) {
                // renewDrmSession sets playWhenReady itself, so playback resumes without a further
                // play() call.
                renewDrmSession(DrmRenewalReason.PROACTIVE)
                return
            }
        }
        activePlayer.play()
    }

    /**
     * During a slot ad break, pause applies to the ad, not to content.
     */
    override fun pause() {
        slotAdsController?.let { slots ->
            val provider = slots.provider
            if (slots.inAdBreak && provider != null) {
                provider.pauseAd()
                return
            }
        }
        activePlayer.pause()
    }

    /**
     * Negative targets are clamped to 0; values past the duration are passed to the player
     * unchanged.
     */
    override fun seekTo(positionMs: Long) {
        activePlayer.seekTo(positionMs.coerceAtLeast(0))
    }

    /**
     * The local player steps by the increments given to its builder; a cast player uses its own
     * settings.
     */
    override fun seekForward() {
        activePlayer.seekForward()
    }

    override fun seekBackward() {
        activePlayer.seekBack()
    }

    /**
     * Jumps to the window's default position, which for live streams is the live edge.
     */
    override fun seekToLiveEdge() {
        activePlayer.seekToDefaultPosition()
    }

    /**
     * Zero or negative speeds throw IllegalArgumentException before reaching the player.
     */
    override var playbackSpeed: Float
        get() = activePlayer.playbackParameters.speed
        set(value) {
            require(value > 0f) { "speed must be positive" }
            activePlayer.setPlaybackSpeed(value)
        }
    /**
     * While muted, the getter reports the saved volume instead of the player's 0.
     */
    override var volume: Float
        get() = if (muted) volumeBeforeMute else activePlayer.volume
        set(value) {
            // Example: muted and set to 1.4 stores 1.0 in volumeBeforeMute and leaves the player
            // silent; unmuting then restores 1.0.
            val clamped = value.coerceIn(0f, 1f)
            if (muted) volumeBeforeMute = clamped else activePlayer.volume = clamped
            dispatchAnalyticsEvent(
                AnalyticsEvent.VolumeChanged(clamped, muted),
            )
        }
    /**
     * Setting the current value again returns early, so no duplicate analytics event is sent.
     */
    override var isMuted: Boolean
        get() = muted
        set(value) {
            if (value == muted) return
            muted = value
            if (value) {
                volumeBeforeMute = activePlayer.volume
                activePlayer.volume = 0f
            } else {
                activePlayer.volume = volumeBeforeMute
            }
            // Reads the volume getter after the change, so the event carries the user volume, not
            // the player's 0.
            dispatchAnalyticsEvent(
                AnalyticsEvent.VolumeChanged(volume, value),
            )
        }
    /**
     * Repeat mode is set on the ExoPlayer only, so it does not follow playback onto a cast player.
     */
    override var isLooping: Boolean
        get() = exoPlayer.repeatMode == Player.REPEAT_MODE_ONE
        set(value) {
            exoPlayer.repeatMode = if (value) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }
    /**
     * True for ExoPlayer-inserted timeline ads and also during a slot ad break.
     */
    override val isPlayingAd: Boolean get() = exoPlayer.isPlayingAd || slotAdsController?.inAdBreak == true

    override val liveInfo: LiveInfo?
        get() {
            val item = currentItem ?: return null
            // Returns null for on-demand items and for items the active player does not report as
            // live.
            if (item.streamType == StreamType.VOD || !activePlayer.isCurrentMediaItemLive) return null
            val timeline = activePlayer.currentTimeline
            // windowStartTimeMs is wall-clock time, so adding the position gives the wall-clock
            // time at the playhead. Example: window start T and position 20 000 give T + 20 000;
            // an unset start yields null.
            val windowStartMs = if (!timeline.isEmpty) {
                timeline.getWindow(activePlayer.currentMediaItemIndex, Timeline.Window())
                    .windowStartTimeMs
                    .takeIf { it != C.TIME_UNSET }
            } else {
                null
            }
            return LiveInfo(
                item.streamType,
                durationMs,
                activePlayer.isCurrentMediaItemLive &&
                    activePlayer.duration.let { it == C.TIME_UNSET || LiveProgress.atLiveEdge(
                        isLive = true, durationMs = it,
                        positionMs = activePlayer.currentPosition, thresholdMs = 10_000,
                    ) },
                activePlayer.currentLiveOffset.takeIf { it != C.TIME_UNSET } ?: -1,
                windowStartMs?.let { it + activePlayer.currentPosition },
            )
        }
    /**
     * Ignored when no custom buffer controller was built.
     */
    override fun setBufferRole(role: OGBufferRole) { bufferController?.role = role }

    /**
     * Ids are "groupIndex:trackIndex", where groupIndex counts text groups only. Example: the
     * second text group's first track is "1:0". When text is disabled, every track reports
     * isSelected false.
     */
    override val textTracks: List<TextTrack>
        get() {
            val trackTypeDisabled = activePlayer.trackSelectionParameters.disabledTrackTypes
                .contains(C.TRACK_TYPE_TEXT)
            return activePlayer.currentTracks.groups
                .filter { it.type == C.TRACK_TYPE_TEXT }
                .flatMapIndexed { groupIndex, group ->
                    (0 until group.length).map { trackIndex ->
                        TextTrack(
                            id = "$groupIndex:$trackIndex",
                            language = group.getTrackFormat(trackIndex).language,
                            label = group.getTrackFormat(trackIndex).label,
                            isSelected = !trackTypeDisabled && group.isTrackSelected(trackIndex),
                        )
                    }
                }
        }

    /**
     * A null id disables the text track type entirely and reports a null track change.
     */
    override fun selectTextTrack(trackId: String?) {
        if (trackId == null) {
            activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            dispatchAnalyticsEvent(
                AnalyticsEvent.TextTrackChanged(null, null),
            )
            return
        }
        // Parsing drops non-numbers, so "a:0" becomes one part and "1:0:2" three; both fail the
        // size check and the call returns silently. Ids are valid only for the track list they
        // came from.
        val parts = trackId.split(":").mapNotNull { it.toIntOrNull() }
        if (parts.size != 2) return
        val openGroup = activePlayer.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_TEXT }
            .getOrNull(parts[0]) ?: return
        // Re-enables text before applying the override, so selecting after a null selection works
        // in one call.
        activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(openGroup.mediaTrackGroup, parts[1]))
            .build()
        dispatchAnalyticsEvent(
            AnalyticsEvent.TextTrackChanged(
                trackId, openGroup.getTrackFormat(parts[1]).language,
            ),
        )
    }
    override val hasThumbnails: Boolean get() = thumbnailTrack != null
    /**
     * Returns null without a thumbnail track; otherwise the lookup runs on the IO dispatcher, so
     * it may be called from the main thread.
     */
    override suspend fun getThumbnail(positionMs: Long) =
        thumbnailTrack?.let { t -> withContext(Dispatchers.IO) { ThumbnailLookup(t, positionMs)() } }

    /**
     * Lists unplayed cue points in milliseconds, merged from timeline ads and slot ads,
     * deduplicated and ascending.
     */
    override val adCuePositionsMs: List<Long>
        get() {
            val timeline = exoPlayer.currentTimeline
            val mainAdPositions = if (timeline.isEmpty) {
                emptyList()
            } else {
                // Example: a group at 30 000 000 µs yields 30 000 ms; played groups and negative
                // times are dropped, and a post-roll with an unknown duration is dropped too.
                val period = timeline.getPeriod(exoPlayer.currentPeriodIndex, Timeline.Period())
                (0 until period.adGroupCount).mapNotNull { index ->
                    if (period.hasPlayedAdGroup(index)) return@mapNotNull null
                    // C.TIME_END_OF_SOURCE marks a post-roll;
                    // its cue is the content duration.
                    val rawUs = period.getAdGroupTimeUs(index)
                    if (rawUs == C.TIME_END_OF_SOURCE) {
                        exoPlayer.duration.takeIf { it != C.TIME_UNSET }
                    } else rawUs.takeIf { it >= 0 }?.let { it / 1000 }
                }
            }
            // Slot ads are not in the timeline; add their cue positions, plus
            // the content end for a post-roll.
            val slotMarks = slotAdsController
                ?.let { slots ->
                    slots.cuePositionsMs +
                        if (slots.postRollCue) {
                            val end = exoPlayer.duration
                            if (end == C.TIME_UNSET) emptyList() else listOf(end)
                        } else emptyList()
                }
                .orEmpty()
            // Example: timeline cues [0, 30 000] and slot cues [30 000, 60 000] give [0, 30 000,
            // 60 000].
            return (mainAdPositions + slotMarks).distinct().sorted()
        }

    /**
     * Same "groupIndex:trackIndex" id scheme as text tracks, counted over audio groups only.
     */
    override val audioTracks: List<AudioTrack>
        get() = activePlayer.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_AUDIO }
            .flatMapIndexed { groupIndex, group ->
                (0 until group.length).map { trackIndex ->
                    val format = group.getTrackFormat(trackIndex)
                    AudioTrack(
                        id = "$groupIndex:$trackIndex",
                        language = format.language,
                        label = format.label,
                        channelCount = format.channelCount,
                        isSelected = group.isTrackSelected(trackIndex),
                    )
                }
            }

    /**
     * Unlike text, does not re-enable the audio type; it only replaces the audio override and
     * reports the new track's language.
     */
    override fun selectAudioTrack(trackId: String) {
        val parts = trackId.split(":").mapNotNull { it.toIntOrNull() }
        if (parts.size != 2) return
        val openGroup = activePlayer.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_AUDIO }
            .getOrNull(parts[0]) ?: return
        activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
            .buildUpon()
            .setOverrideForType(TrackSelectionOverride(openGroup.mediaTrackGroup, parts[1]))
            .build()
        dispatchAnalyticsEvent(
            AnalyticsEvent.AudioTrackChanged(
                trackId, openGroup.getTrackFormat(parts[1]).language,
            ),
        )
    }

    /**
     * A quality is marked selected only when an explicit override names it, so in adaptive mode
     * every entry reports false.
     */
    override val videoQualities: List<VideoQuality>
        get() {
            val overrides = activePlayer.trackSelectionParameters.overrides
            return activePlayer.currentTracks.groups
                .filter { it.type == C.TRACK_TYPE_VIDEO }
                .flatMapIndexed { groupIndex, group ->
                    val openOverride = overrides[group.mediaTrackGroup]
                    (0 until group.length).map { trackIndex ->
                        val format = group.getTrackFormat(trackIndex)
                        VideoQuality(
                            id = "$groupIndex:$trackIndex",
                            width = format.width,
                            height = format.height,
                            bitrate = format.averageBitrate,
                            isSelected = openOverride?.trackIndices?.contains(trackIndex) == true,
                        )
                    }
                }
                // Sorted by height, then bitrate.
                .sortedWith(
                    compareBy<VideoQuality> { it.height }.thenBy { it.bitrate },
                )
        }

    /**
     * A null id clears video overrides and returns to adaptive selection. No analytics event is
     * sent for video changes.
     */
    override fun selectVideoQuality(trackId: String?) {
        if (trackId == null) {
            activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .build()
            return
        }
        val parts = trackId.split(":").mapNotNull { it.toIntOrNull() }
        if (parts.size != 2) return
        val openGroup = activePlayer.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_VIDEO }
            .getOrNull(parts[0]) ?: return
        // Pins playback to the one chosen track of that group.
        activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
            .buildUpon()
            .setOverrideForType(TrackSelectionOverride(openGroup.mediaTrackGroup, parts[1]))
            .build()
    }

    override fun addListener(listener: PlaybackListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: PlaybackListener) {
        listeners.remove(listener)
    }

    override fun addAnalyticsListener(listener: OGAnalyticsListener) {
        analyticsListeners.add(listener)
    }

    override fun removeAnalyticsListener(listener: OGAnalyticsListener) {
        analyticsListeners.remove(listener)
    }

    override fun addAdListener(listener: AdListener) {
        adListeners.add(listener)
    }

    override fun removeAdListener(listener: AdListener) {
        adListeners.remove(listener)
    }

    /**
     * let { } turns the nullable result into Unit; nothing happens without an ads provider.
     */
    override fun skipAd() = adsProvider?.skipAd().let { }
    override fun clickAd() = adsProvider?.clickAd().let { }

    /**
     * Only slot ads providers use this overlay; other providers ignore it.
     */
    override fun setSlotAdViewGroup(viewGroup: ViewGroup?) {
        (adsProvider as? SlotAdsProvider)?.setAdOverlay(viewGroup)
    }

    /**
     * Accepts either a Media3 AdViewProvider or a plain ViewGroup wrapped in one; any other value,
     * including null, clears the provider.
     */
    override fun setAdViewGroup(viewGroup: Any?) {
        adViewProvider = when (viewGroup) {
            is AdViewProvider -> viewGroup
            is ViewGroup -> AdViewProvider { viewGroup }
            else -> null
        }
    }

    /**
     * Stops the main-thread tickers and detaches cast and ads first, empties the listener sets,
     * and releases the ExoPlayer last.
     */
    override fun release() {
        mainHandler.removeCallbacks(liveEdgeTicker)
        mainHandler.removeCallbacks(progressTicker)
        castPlayer?.removeListener(playerListener)
        castConnector?.release()
        slotAdsController?.reset()
        (adsProvider as? TimelineAdsProvider)?.setPlayer(null)
        adsProvider?.release()
        playbackAnalytics.isPlaying = false
        // Removes the periodic quality snapshot so it cannot run after release.
        playbackAnalytics.handler.removeCallbacks(playbackAnalytics.qualitySnapshotReporter)
        listeners.clear()
        analyticsListeners.clear()
        adListeners.clear()
        currentItem = null
        exoPlayer.release()
    }

    /**
     * Stamps each event with the current session id and item URL, overwriting whatever the event
     * already held, before fanning it out.
     */
    fun dispatchAnalyticsEvent(event: AnalyticsEvent) {
        event.sessionId = sessionId
        event.assetUrl = currentItem?.url
        analyticsListeners.forEach { it.onEvent(event) }
    }

    /** Lets view components emit analytics events through this player's listeners. */
    override fun emitViewAnalytics(event: AnalyticsEvent) {
        dispatchAnalyticsEvent(event)
    }

    /** Hands playback over to the cast player at the current position; the
     *  local player is paused and stops receiving the player listener. */
    fun switchToCastPlayer() {
        val cast = castPlayer ?: run {
            Log.w("MiteNoCast", "switchToCast: no cast player (creation failed?)")
            return
        }
        if (activePlayer === cast) return
        slotAdsController?.reset()
        val position = exoPlayer.currentPosition
        exoPlayer.removeListener(playerListener)
        exoPlayer.pause()
        cast.addListener(playerListener)
        activePlayer = cast
        // Without a current item the cast player still becomes active but has nothing loaded.
        val item = currentItem ?: return
        Log.d("MiteNoCast", "loading onto receiver: ${item.url} @${position}ms")
        cast.setMediaItem(buildMediaItem(item), position)
        cast.playWhenReady = true
        cast.prepare()
    }

    /**
     * At the end of the playlist, or with no playlist, nothing happens. The index is updated
     * before loadItem so listeners see the new index.
     */
    fun playNextItem() {
        val next = playlistIndex + 1
        playlist.getOrNull(next)?.let {
            playlistIndex = next
            loadItem(it, positionMs = 0, playWhenReady = true)
            listeners.forEach { l -> l.onPlaylistItemChanged(next, it) }
        }
    }

    /**
     * Each call starts a fresh analytics session id, including retries, and resets the first-frame
     * flags, seek and start state.
     */
    fun loadItem(item: OGMediaItem, positionMs: Long, playWhenReady: Boolean) {
        currentItem = item
        sessionId = UUID.randomUUID().toString()
        val now = SystemClock.elapsedRealtime()
        playbackAnalytics.wasBuffering = false
        val flags = playbackAnalytics.playbackFlags
        flags.isReady = false
        flags.firstFrameReported = false
        flags.startTimeMs = now
        startPositionMs = positionMs
        contentStarted = false
        pendingSeekMs = -1
        // Clears the DRM renewal history so renewal limits and the pause check start over for each
        // item; ttlMs falls back to the default when the config gives none.
        drmRenewalState.pausedAtMs = null
        drmRenewalState.reactiveRenewalCount = 0
        drmRenewalState.lastRenewalAtMs = null
        drmRenewalState.valid = true
        drmRenewalState.sinkDecoderErrorStreak = 0
        drmRenewalState.ttlMs = item.drm?.pauseRenewalThresholdMs ?: DEFAULT_DRM_TTL_MS
        thumbnailTrack = item.thumbnailTrackUrl?.let { ThumbnailTrack(it, httpClient) }
        slotAdsController?.reset()
        // On a cast player, ads and DRM setup are skipped; only the media item is handed over.
        if (activePlayer !== exoPlayer) {
            val mediaItem = buildMediaItem(item)
            // A position of 0 or less loads at the default position, which for live means the live
            // edge.
            if (positionMs > 0) activePlayer.setMediaItem(mediaItem, positionMs)
            else activePlayer.setMediaItem(mediaItem)
            activePlayer.playWhenReady = playWhenReady
            activePlayer.prepare()
            return
        }
        val config = item.adBreaks
        // Timeline ads need both a tag config and a timeline provider; the shared loader is
        // created here if getOrCreateAdsLoader has not already done it.
        if (config is AdTagConfig && adsProvider is TimelineAdsProvider) {
            if (adsLoader == null) {
                adsLoader = adsProvider.createAdsLoader(adsCallbacks) as? AdsLoader
            }
            adsProvider.setPlayer(exoPlayer)
        }
        val mediaItem = buildMediaItem(item)
        if (positionMs > 0) exoPlayer.setMediaItem(mediaItem, positionMs)
        else exoPlayer.setMediaItem(mediaItem)
        // Any ad config other than a tag config counts as a slot config.
        val slotConfig = config?.takeUnless { it is AdTagConfig }
        if (slotAdsController != null &&
            adsProvider is SlotAdsProvider &&
            slotConfig != null
        ) {
            // Prepare content paused while the slot ads session runs.
            exoPlayer.playWhenReady = false
            // Content is prepared with playWhenReady false; the caller's playWhenReady is stored
            // on the controller to apply once the slot session releases content.
            exoPlayer.prepare()
            slotAdsController.reset()
            slotAdsController.provider = adsProvider
            slotAdsController.playWhenReady = playWhenReady
            slotAdsController.state = SlotAdsState.CUE_WAIT
            adsProvider.startSession(slotAdsController, slotAdsController, slotConfig)
            // Returns before the mismatch check, since a slot config with a slot provider is a
            // valid pairing.
            return
        } else {
            exoPlayer.playWhenReady = playWhenReady
            exoPlayer.prepare()
        }
        // Ad config and provider do not match: report it, content plays without ads.
        if (config != null && adsProvider != null &&
            (config !is AdTagConfig || adsProvider !is TimelineAdsProvider)
        ) {
            adsCallbacks.onAdError(
                OGAdError(
                    900,
                    OGAdError.Phase.LOAD,
                    "Ad config ${config::class.simpleName} does not match provider " +
                        "${adsProvider?.let { it::class.simpleName }}; content plays without ads",
                ),
            )
        }
    }

    /** Builds the Media3 item with sideloaded subtitles (format by file
     *  extension, VTT by default) and, for timeline ads, the ad tag. */
    fun buildMediaItem(item: OGMediaItem): MediaItem {
        // Recomputed on every load, cast handover and renewal, so download state and subtitle
        // changes are picked up each time.
        val builder = MediaItem.Builder()
            .setUri(item.url)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(item.title).build())
        // A completed download plays only its downloaded stream keys.
        val download = OGDownloadsFacade.getInstanceIfAvailable(appContext)
            ?.downloadManager?.downloadIndex?.getDownload(item.url)
            ?.takeIf { it.state == Download.STATE_COMPLETED }
        // An empty key list is skipped, so the whole stream is requested.
        download?.request?.streamKeys?.takeIf { it.isNotEmpty() }
            ?.let { builder.setStreamKeys(it) }
        val subtitles = item.sideloadedSubtitles.map { sub ->
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(sub.url))
                .setMimeType(
                    when {
                        // Matching is case-insensitive: "subs.SRT" maps to SubRip and
                        // "captions.XML" to TTML.
                        sub.url.endsWith(".ttml", true) || sub.url.endsWith(".xml", true) ->
                            MimeTypes.APPLICATION_TTML
                        sub.url.endsWith(".srt", true) -> MimeTypes.APPLICATION_SUBRIP
                        else -> MimeTypes.TEXT_VTT
                    },
                )
                .setLanguage(sub.language)
                .setLabel(sub.label)
                .setSelectionFlags(if (sub.isDefault) C.SELECTION_FLAG_DEFAULT else 0)
                .build()
        }
        builder.setSubtitleConfigurations(subtitles)
        val config = item.adBreaks
        // Items with the same URL and tag share an ads id.
        if (config is AdTagConfig && adsProvider is TimelineAdsProvider) {
            builder.setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(Uri.parse(config.adTagUri))
                    .setAdsId("${item.url}|${config.adTagUri}")
                    .build(),
            )
        }
        return builder.build()
    }

    /** Reloads the current item to get a fresh DRM session; VOD keeps its
     *  position, live restarts at the default position. */
    fun renewDrmSession(reason: DrmRenewalReason) {
        // Does nothing without a current item.
        val item = currentItem ?: return
        val mediaItem = buildMediaItem(item)
        if (item.streamType == StreamType.VOD) {
            exoPlayer.setMediaItem(mediaItem, exoPlayer.currentPosition)
        } else {
            exoPlayer.setMediaItem(mediaItem)
        }
        // Forces playWhenReady to true, so a renewal from a paused state resumes playback.
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
        drmRenewalState.lastRenewalAtMs = drmRenewalState.clock()
        // Marks the session as not yet confirmed; while it stays false, handlePlaybackError
        // re-prepares instead of renewing, even past the 5 s window.
        drmRenewalState.valid = false
        drmRenewalState.sinkDecoderErrorStreak = 0
        listeners.forEach { it.onDrmSessionRenewed(reason) }
    }

    /** Silently recovers from known transient playback errors; returns true
     *  when the error was handled. */
    fun handlePlaybackError(error: PlaybackException): Boolean {
        // Falling behind the live window jumps back to the live default position and re-prepares,
        // with no limit on repeats.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            val position = exoPlayer.currentPosition
            exoPlayer.seekToDefaultPosition()
            exoPlayer.prepare()
            dispatchAnalyticsEvent(
                AnalyticsEvent.PlaybackRecovered(
                    RecoveryReason.LIVE_WINDOW_RESET, position,
                ),
            )
            return true
        }
        // DRM error codes (6000-6999).
        val isDrmError = error.errorCode in ErrorMapper.drmCodes
        val hasDrm = currentItem?.drm != null
        if (hasDrm) {
            val inSinkFamily = error.errorCode in ErrorMapper.audioCodes
            val inRenewableFamily = error.errorCode in ErrorMapper.drmCodes &&
                error.errorCode !in ErrorMapper.drmErrorCodes
            if (inSinkFamily || inRenewableFamily) {
                // Errors shortly after a renewal are re-prepared instead of renewing again.
                val renewedAtMs = drmRenewalState.lastRenewalAtMs
                // Re-prepares in place instead of renewing again, at most twice in a row. The
                // streak is reset by the next renewal or by loadItem, and lastRenewalAtMs
                // holds the time of the last renewal (null until one happens for this item).
                if (renewedAtMs != null && drmRenewalState.sinkDecoderErrorStreak < 2 &&
                    (drmRenewalState.clock() - renewedAtMs <= 5_000L || !drmRenewalState.valid)
                ) {
                    drmRenewalState.sinkDecoderErrorStreak++
                    val position = exoPlayer.currentPosition
                    Log.d(
                        "MiteNo",
                        "${error.errorCodeName} right after DRM renewal (aftershock); re-preparing at ${position}ms",
                    )
                    exoPlayer.prepare()
                    dispatchAnalyticsEvent(
                        AnalyticsEvent.PlaybackRecovered(
                            RecoveryReason.DRM_RENEWAL_AFTERSHOCK, position,
                        ),
                    )
                    return true
                }
            }
        }
        // Reached for DRM items whose error was not absorbed above, on a DRM code or a recoverable
        // decoder error.
        if (hasDrm && (isDrmError || ErrorMapper.isRecoverableDecoderError(error))) {
            // At most two reactive renewals per minute.
            if (drmRenewalState.clock() - drmRenewalState.renewalWindowStartMs > 60_000L) drmRenewalState.reactiveRenewalCount = 0
            if (drmRenewalState.reactiveRenewalCount < 2) {
                val now = drmRenewalState.clock()
                if (drmRenewalState.reactiveRenewalCount == 0 ||
                    now - drmRenewalState.renewalWindowStartMs > 60_000L
                ) {
                    drmRenewalState.renewalWindowStartMs = now // start of the counting window
                }
                drmRenewalState.reactiveRenewalCount++
                drmRenewalState.pausedAtMs = null
                renewDrmSession(DrmRenewalReason.REACTIVE)
                return true
            }
        }
        // Independent of DRM: at most two silent re-prepares per 60 s window, timed with
        // elapsedRealtime.
        if (ErrorMapper.isRestartableCodecError(error)) {
            val now = SystemClock.elapsedRealtime()
            if (now - codecErrorWindowStartMs > 60_000L) {
                codecErrorWindowStartMs = now
                codecRecoveryCount = 0
            }
            if (codecRecoveryCount < 2) {
                codecRecoveryCount++
                val position = exoPlayer.currentPosition
                Log.d(
                    "MiteNo",
                    "codec died (${error.errorCodeName}); silent recovery $codecRecoveryCount/2 at ${position}ms",
                )
                exoPlayer.prepare()
                dispatchAnalyticsEvent(
                    AnalyticsEvent.PlaybackRecovered(
                        RecoveryReason.CODEC_RESTART, position,
                    ),
                )
                return true
            }
        }
        // Anything not handled above returns false, leaving the caller to report the error.
        return false
    }
}
