/*
 * Receives ad lifecycle events from a provider. Unlike AdListener, every method here is abstract,
 * so each implementer must handle all of them.
 */
package com.miteno.api.ads

/**
 * Provider -> MiteNo receiving side.
 */
interface AdsProviderCallbacks {
  fun onAdBreakStarted(breakType: AdBreakType, totalAds: Int)
  fun onAdStarted(ad: AdInfo)
  fun onAdSkipped(ad: AdInfo)
  fun onAdCompleted(ad: AdInfo)
  fun onAdBreakCompleted(breakType: AdBreakType)

  fun onAdPaused(ad: AdInfo)
  fun onAdResumed(ad: AdInfo)

  fun onAdError(error: OGAdError)
}
