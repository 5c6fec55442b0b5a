package com.miteno.api.ads

/**
 * Minimal [AdBreakConfig] for a provider configured entirely by a single tag URI, with no
 * provider-specific settings.
 */
class AdTagConfig(
  val adTagUri: String
) : AdBreakConfig {
  /**
   * An empty or whitespace-only URI throws IllegalArgumentException here, at construction.
   */
  init {
    require(adTagUri.isNotBlank()) { "adTagUri must not be blank" }
  }
}
