/*
 * Holds an immutable set of text-track styling values. Callers chain Builder setters, each of
 * which returns the same Builder, then call build, which copies the current field values into a
 * new SubtitleStyle through the private constructor. Only the text size fraction is validated;
 * colors and the typeface are stored as given. DEFAULT is built with no setters called, so it
 * carries every Builder default.
 */
package com.miteno.api

import android.graphics.Color
import android.graphics.Typeface

/**
 * Styling options applied to rendered text tracks. Instances are created through [Builder].
 */
class SubtitleStyle private constructor(
  val textSizeFraction: Float,
  val foregroundColor: Int,
  val backgroundColor: Int,
  val windowColor: Int,
  val edgeType: EdgeType,
  val edgeColor: Int,
  val applyEmbeddedStyles: Boolean,
  val typeface: Typeface?
) {
  enum class EdgeType { NONE, OUTLINE, DROP_SHADOW, RAISED, DEPRESSED }

  class Builder {
    private var textSizeFraction: Float = DEFAULT_TEXT_SIZE_FRACTION
    private var foregroundColor: Int = Color.WHITE
    // Semi-transparent black (0x80000000).
    private var backgroundColor: Int = 0x80000000.toInt()
    private var windowColor: Int = Color.TRANSPARENT
    private var edgeType: EdgeType = EdgeType.NONE
    private var edgeColor: Int = Color.BLACK
    private var applyEmbeddedStyles: Boolean = true
    private var typeface: Typeface? = null

    /** Accepts values in the range (0, 0.5]. */
    fun setTextSizeFraction(fraction: Float): Builder = apply {
      // Rejects zero, negatives and anything above 0.5: 0.6 throws IllegalArgumentException while
      // 0.5 is kept, and NaN fails both comparisons.
      require(fraction > 0f && fraction <= 0.5f) { "fraction out of range" }
      textSizeFraction = fraction
    }
    fun setForegroundColor(color: Int): Builder = apply { foregroundColor = color }
    fun setBackgroundColor(color: Int): Builder = apply { backgroundColor = color }
    fun setWindowColor(color: Int): Builder = apply { windowColor = color }
    /**
     * Edge type and edge color are set together, so changing one means passing the other again.
     */
    fun setEdge(type: EdgeType, color: Int): Builder = apply {
      edgeType = type
      edgeColor = color
    }
    fun setApplyEmbeddedStyles(apply: Boolean): Builder = apply { applyEmbeddedStyles = apply }
    fun setTypeface(typeface: Typeface?): Builder = apply { this.typeface = typeface }

    fun build(): SubtitleStyle = SubtitleStyle(
      textSizeFraction = textSizeFraction,
      foregroundColor = foregroundColor,
      backgroundColor = backgroundColor,
      windowColor = windowColor,
      edgeType = edgeType,
      edgeColor = edgeColor,
      applyEmbeddedStyles = applyEmbeddedStyles,
      typeface = typeface
    )
  }

  companion object {
    const val DEFAULT_TEXT_SIZE_FRACTION = 0.045f

    /**
     * Created once, when the companion object is initialized.
     */
    val DEFAULT: SubtitleStyle = Builder().build()
  }
}
