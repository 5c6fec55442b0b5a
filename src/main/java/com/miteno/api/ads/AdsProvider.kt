package com.miteno.api.ads

/** Base contract for every ad provider. */
interface AdsProvider {
  /**
   * Skip the currently playing ad, if skippable. No-op by default.
   */
  fun skipAd() {}

  /**
   * Fire the click-through for the currently playing ad. No-op by default.
   */
  fun clickAd() {}

  /**
   * Releases everything this provider holds.
   */
  fun release()
}
