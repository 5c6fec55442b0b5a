package com.miteno.api.ads

import com.miteno.api.InternalMiteNoApi

/**
 * A provider that owns the player's timeline directly rather than overlaying on top of it.
 */
interface TimelineAdsProvider : AdsProvider {
  /**
   * Returns the provider's ads loader, typed as `Any` to keep this interface free of any
   * Media3/IMA type.
   */
  @InternalMiteNoApi
  fun createAdsLoader(callbacks: AdsProviderCallbacks): Any

  /**
   * Typed Any? like createAdsLoader, which keeps Media3 types out of this interface. Null is
   * accepted.
   */
  @InternalMiteNoApi
  fun setPlayer(player: Any?)
}
