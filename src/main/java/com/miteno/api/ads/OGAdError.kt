/*
 * Ad error carrying a code, the LOAD or PLAY phase, and a message.
 */
package com.miteno.api.ads

/**
 * MiteNo's own ad-error type.
 */
class OGAdError(
  val code: Int,
  val phase: Phase,
  val message: String
) {
  enum class Phase { LOAD, PLAY }

  override fun toString(): String = "OGAdError $code (${phase.name}): $message"
}
