/*
 * Turns ExoPlayer analytics callbacks into AnalyticsEvent values and passes them to dispatch,
 * keeping some state between callbacks. PlaybackFlags holds readiness, seek and first-frame state,
 * so that buffering can be classed as initial, seek or rebuffer and the time to first frame is
 * reported once. While playback runs, a QualitySnapshotReporter built on this listener is posted
 * to the main looper 10 s after play starts and removed on pause or end. Bandwidth and
 * dropped-frame totals are kept in internal fields that this class does not read.
 */
package com.miteno.core.internal.playback

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import com.miteno.api.AnalyticsEvent
import com.miteno.api.BufferReason
import com.miteno.api.LiveInfo

internal class PlaybackAnalyticsListener(
    @JvmField internal val player: ExoPlayer,
    @JvmField internal val liveInfoProvider: () -> LiveInfo?,
    @JvmField internal val dispatch: (AnalyticsEvent) -> Unit,
) : AnalyticsListener {

    /**
     * The handler is bound to the main looper, so the quality snapshot runs on the main thread.
     */
    @JvmField internal val handler = Handler(Looper.getMainLooper())
    internal var wasBuffering = false
    internal var isPlaying = false
    @JvmField internal var bandwidthEstimateBps: Long = 0
    @JvmField internal var totalDroppedFrames = 0
    internal val playbackFlags = PlaybackFlags()
    internal val qualitySnapshotReporter = QualitySnapshotReporter(this)

    override fun onIsPlayingChanged(eventTime: EventTime, isPlaying: Boolean) {
        dispatch(if (isPlaying) AnalyticsEvent.Play else AnalyticsEvent.Pause)
        when {
            // Play or Pause is dispatched on every call, but the snapshot is posted only on a
            // false-to-true change. A repeated true callback therefore never schedules a second
            // snapshot.
            isPlaying && !this.isPlaying -> {
                this.isPlaying = true
                handler.postDelayed(qualitySnapshotReporter, 10_000)
            }
            !isPlaying -> {
                this.isPlaying = false
                handler.removeCallbacks(qualitySnapshotReporter)
            }
            else -> Unit
        }
    }

    override fun onPlaybackStateChanged(eventTime: EventTime, state: Int) {
        when (state) {
            Player.STATE_ENDED -> {
                dispatch(AnalyticsEvent.Complete)
                isPlaying = false
                handler.removeCallbacks(qualitySnapshotReporter)
            }
            Player.STATE_READY -> {
                // After the first READY, later buffering counts as REBUFFER unless a seek sets
                // seeking again.
                playbackFlags.isReady = true
                playbackFlags.seeking = false
                // BufferEnd only closes an earlier BufferStart, so reaching READY without
                // buffering first sends nothing.
                if (wasBuffering) {
                    wasBuffering = false
                    dispatch(AnalyticsEvent.BufferEnd)
                }
            }
            Player.STATE_BUFFERING -> {
                wasBuffering = true
                // The first BUFFERING before any READY is INITIAL. BUFFERING after a seek
                // discontinuity is SEEK. Once READY has cleared seeking, a later stall is
                // REBUFFER.
                val bufferReason = when {
                    !playbackFlags.isReady -> BufferReason.INITIAL
                    playbackFlags.seeking -> BufferReason.SEEK
                    else -> BufferReason.REBUFFER
                }
                dispatch(AnalyticsEvent.BufferStart(bufferReason))
            }
            else -> Unit
        }
    }

    override fun onPositionDiscontinuity(
        eventTime: EventTime,
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            playbackFlags.seeking = true
            dispatch(AnalyticsEvent.Seek(oldPosition.positionMs, newPosition.positionMs))
        }
    }

    override fun onVideoInputFormatChanged(eventTime: EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        dispatch(AnalyticsEvent.BitrateChanged(format.bitrate, format.width, format.height, format.frameRate))
    }

    override fun onDroppedVideoFrames(eventTime: EventTime, droppedFrameCount: Int, elapsedMs: Long) {
        // This is a running total over the listener's life, while each event also reports its own
        // count and time window.
        totalDroppedFrames += droppedFrameCount
        dispatch(AnalyticsEvent.DroppedFrames(droppedFrameCount, elapsedMs))
    }

    override fun onRenderedFirstFrame(eventTime: EventTime, output: Any, renderTimeMs: Long) {
        val now = SystemClock.elapsedRealtime()
        // Only the first rendered frame reports the time to first frame.
        val timeToFirstFrame: Long? = if (playbackFlags.firstFrameReported) {
            null
        } else {
            playbackFlags.firstFrameReported = true
            // With startTimeMs at 1000 and now at 2500, this gives 1500 ms. The flag is never
            // cleared here, so later first frames report nothing.
            now - playbackFlags.startTimeMs
        }
        timeToFirstFrame?.let {
            dispatch(AnalyticsEvent.PlaybackStarted(it))
        }
    }

    override fun onDrmKeysLoaded(eventTime: EventTime) {
        dispatch(AnalyticsEvent.DrmKeysLoaded)
    }

    override fun onBandwidthEstimate(eventTime: EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        // Only the latest estimate is kept, and each one overwrites the last.
        bandwidthEstimateBps = bitrateEstimate
    }
}
