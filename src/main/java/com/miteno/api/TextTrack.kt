/*
 * Read-only text track description; the internal constructor limits creation to this module.
 */
package com.miteno.api

/**
 * A selectable text track (subtitles/captions).
 */
class TextTrack internal constructor(
  val id: String,
  val language: String?,
  val label: String?,
  val isSelected: Boolean
) {
  override fun toString(): String =
    "TextTrack(id=$id, language=$language, label=$label, selected=$isSelected)"
}
