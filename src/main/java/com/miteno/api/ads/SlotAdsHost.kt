package com.miteno.api.ads

import com.miteno.api.InternalMiteNoApi

/**
 * Lets a [SlotAdsProvider] pause and resume content playback.
 */
@InternalMiteNoApi
interface SlotAdsHost {
  /**
   * These act on content playback, not on the ad itself.
   */
  fun pauseContent()
  fun resumeContent()
}
