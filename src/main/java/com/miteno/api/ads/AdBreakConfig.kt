package com.miteno.api.ads

/**
 * Marker for the provider-specific configuration a [SlotAdsProvider] session setup takes
 * (e.g. [AdTagConfig]). Intentionally empty.
 */
interface AdBreakConfig
