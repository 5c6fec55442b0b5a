package com.miteno.api.ads

/**
 * Lifecycle callbacks for ad playback. Every method has a default no-op implementation so hosts
 * can override only what they care about.
 */
interface AdListener {
  /**
   * Empty bodies let new callbacks be added here without breaking existing listeners, which need
   * not override them.
   */
  fun onAdBreakStarted(breakType: AdBreakType, totalAds: Int) {}
  fun onAdStarted(ad: AdInfo) {}
  fun onAdSkipped(ad: AdInfo) {}
  fun onAdCompleted(ad: AdInfo) {}
  fun onAdBreakCompleted(breakType: AdBreakType) {}
  fun onAdPaused(ad: AdInfo) {}
  fun onAdResumed(ad: AdInfo) {}

  fun onAdProgress(ad: AdInfo, positionMs: Long, durationMs: Long) {}

  /**
   * skipOffsetMs is reported together with the new isSkippable value.
   */
  fun onAdSkippableStateChanged(ad: AdInfo, isSkippable: Boolean, skipOffsetMs: Long) {}
  fun onAdError(error: OGAdError) {}
}
