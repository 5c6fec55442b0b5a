package com.miteno.core.internal.playback

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import com.miteno.api.OGBufferProfile
import com.miteno.api.OGBufferRole

/**
 * [LoadControl] implementation that applies a per-player standby [OGBufferProfile] together
 * with a dynamically-switchable [OGBufferRole].
 *
 * **ACTIVE role** — pure passthrough of [DefaultLoadControl].
 *
 * **STANDBY role** — hard-caps *both* buffered duration and allocator memory at
 * the profile values.  The cap is enforced in [shouldContinueLoading] so the player stops
 * fetching as soon as either limit is reached.
 *
 * [role] is `@Volatile` so it can be switched from another thread.
 */
@UnstableApi
internal class ProfileLoadControl(
    targetBufferBytes: Int,
    private val standby: OGBufferProfile,
) : LoadControl {

    /**
     * Inner [DefaultLoadControl] built with [targetBufferBytes]. The STANDBY hard caps
     * are applied in [shouldContinueLoading].
     */
    private val delegate: DefaultLoadControl = DefaultLoadControl.Builder()
        .setTargetBufferBytes(targetBufferBytes)
        .setPrioritizeTimeOverSizeThresholds(false)
        .build()

    /**
     * The role is read on every shouldContinueLoading call, so a switch takes effect on the next
     * call. Data already buffered is left in place.
     */
    @Volatile var role: OGBufferRole = OGBufferRole.ACTIVE

    /**
     * Returns true if loading should continue, applying STANDBY hard caps before
     * delegating to [DefaultLoadControl].
     *
     * When [role] is [OGBufferRole.STANDBY]:
     *  - If [LoadControl.Parameters.bufferedDurationUs] reaches the profile's [OGBufferProfile.maxBufferMs]
     *    hard cap (converted to microseconds), returns `false` so loading stops immediately.
     *  - If allocator bytes equals or exceeds [OGBufferProfile.targetBufferBytes],
     *    returns `false` so loading stops immediately.
     * Otherwise, delegates to [DefaultLoadControl].
     *
     * When [role] is [OGBufferRole.ACTIVE], unconditionally delegates to [DefaultLoadControl].
     */
    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        if (role == OGBufferRole.STANDBY) {
            // toLong() comes before the multiply so large profiles cannot overflow Int. For
            // example, 5000 ms becomes 5_000_000 µs.
            if (parameters.bufferedDurationUs >= standby.maxBufferMs.toLong() * 1000L) return false
            // The delegate's allocator is the same one handed to the player through getAllocator,
            // so this byte count covers all loaded media.
            val allocatedBytes = delegate.getAllocator(parameters.playerId).totalBytesAllocated
            if (allocatedBytes >= standby.targetBufferBytes) return false
        }
        // Below both caps, the delegate's own thresholds still apply in STANDBY.
        return delegate.shouldContinueLoading(parameters)
    }

    /**
     * Every other LoadControl call passes straight through, so back buffer and playback start
     * behave the same in both roles.
     */
    override fun onPrepared(playerId: PlayerId) = delegate.onPrepared(playerId)

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection?>,
    ) = delegate.onTracksSelected(parameters, trackGroups, trackSelections)

    override fun onStopped(playerId: PlayerId) = delegate.onStopped(playerId)

    override fun onReleased(playerId: PlayerId) = delegate.onReleased(playerId)

    override fun getAllocator(playerId: PlayerId): Allocator = delegate.getAllocator(playerId)

    override fun getBackBufferDurationUs(playerId: PlayerId): Long =
        delegate.getBackBufferDurationUs(playerId)

    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean =
        delegate.retainBackBufferFromKeyframe(playerId)

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean =
        delegate.shouldStartPlayback(parameters)
}
