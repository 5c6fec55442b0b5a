/*
 * Immutable ad description passed to callbacks; click-through URL and providerRendersUi default to
 * null and false.
 */
package com.miteno.api.ads

/**
 * Describes a single ad, including its position in its pod.
 */
class AdInfo(
  val adId: String,
  val positionInPod: Int,
  val podSize: Int,
  val breakType: AdBreakType,
  val isSkippable: Boolean,
  val skipOffsetMs: Long,
  val durationMs: Long,
  val clickThroughUrl: String? = null,
  val providerRendersUi: Boolean = false,
) {
  /**
   * Shows the pod position as positionInPod/podSize, for example 2/3, and omits the URL and UI
   * flag.
   */
  override fun toString(): String =
    "AdInfo(adId=$adId, pod=$positionInPod/$podSize, breakType=$breakType, skippable=$isSkippable, skipOffsetMs=$skipOffsetMs, durationMs=$durationMs)"
}
