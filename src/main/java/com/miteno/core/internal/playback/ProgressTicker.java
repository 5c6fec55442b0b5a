package com.miteno.core.internal.playback;

import androidx.media3.common.C;

import com.miteno.api.PlaybackListener;
import com.miteno.api.ads.AdInfo;
import com.miteno.api.ads.AdListener;
import com.miteno.api.ads.SlotAdsProvider;

/**
 * Periodic tick — reads position/duration off the active player every
 * progressIntervalMs and:
 *  - records the casting bookmark
 *  - relays onProgress to every registered PlaybackListener
 *  - relays onAdProgress while an ad plays on the ExoPlayer
 *  - feeds content position/duration to the slot ads provider.
 */
public final class ProgressTicker implements Runnable {
    public final MiteNoImpl owner;
    public ProgressTicker(MiteNoImpl owner) { this.owner = owner; }
    @Override
    public void run() {
        if (owner.isCasting()) {
            // While casting, the remote position is saved as the bookmark, with negative positions
            // clamped to 0.
            owner.bookmarkMs = Math.max(owner.activePlayer.getCurrentPosition(), 0L);
        }
        for (PlaybackListener l : owner.playbackListeners) {
            l.onProgress(
                Math.max(owner.activePlayer.getCurrentPosition(), 0L),
                Math.max(owner.activePlayer.getBufferedPosition(), 0L),
                owner.getDurationMs()
            );
        }
        AdInfo ad = owner.currentAd;
        // Ad progress is relayed only while the ExoPlayer is the active player and is itself
        // playing an ad.
        if (ad != null && owner.exoPlayer.isPlayingAd() && owner.activePlayer == owner.exoPlayer) {
            Long durationMs = owner.exoPlayer.getDuration();
            // An unset ExoPlayer duration falls back to the duration from the ad metadata.
            if (durationMs == C.TIME_UNSET) { durationMs = null; }
            var adDuration = durationMs != null ? durationMs : ad.getDurationMs();
            for (AdListener l : owner.adListeners) {
                l.onAdProgress(
                    ad,
                    Math.max(owner.exoPlayer.getCurrentPosition(), 0L),
                    adDuration
                );
            }
        }
        // Slot ads — feed the content playhead to the provider while content (not an ad break) plays.
        var slot = owner.slotAdsController;
        if (slot != null) {
            var contentTime =
                Math.max(owner.activePlayer.getCurrentPosition(), 0L);
            var contentDuration = owner.getDurationMs();
            SlotAdsProvider provider;
            // Content progress reaches the provider only in the CONTENT state, outside an ad
            // break, and with a provider set.
            if (slot.state == SlotAdsState.CONTENT && !slot.inAdBreak && (provider = slot.provider) != null) {
                provider.onContentProgress(contentTime, contentDuration);
            }
        }
        // progressIntervalMs is read on every run, so a change to it takes effect from the next tick.
        owner.mainHandler.postDelayed(this, owner.progressIntervalMs);
    }
}
