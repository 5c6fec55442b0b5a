package com.miteno.api.ads

/**
 * MiteNo-facing callbacks for a [SlotAdsProvider].
 */
interface SlotAdsProviderCallbacks : AdsProviderCallbacks {
  /**
   * The provider's ad cue positions changed.
   */
  fun onAdCuePointsChanged(cuePositionsMs: List<Long>, hasPostroll: Boolean)

  /**
   * Provider-driven ad playback progress.
   */
  fun onAdProgress(ad: AdInfo, positionMs: Long, durationMs: Long)

  /**
   * skipOffsetMs is reported together with the new isSkippable value.
   */
  fun onAdSkippableStateChanged(ad: AdInfo, isSkippable: Boolean, skipOffsetMs: Long)

  /**
   * Reports that all ads are done, apart from onAdBreakCompleted, which reports each break.
   */
  fun onAllAdsCompleted()
}
