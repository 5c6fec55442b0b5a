/*
 * Where an ad break falls relative to content: before, during or after.
 */
package com.miteno.api.ads

enum class AdBreakType {
  PREROLL,
  MIDROLL,
  POSTROLL
}
