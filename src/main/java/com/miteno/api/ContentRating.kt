package com.miteno.api

import androidx.annotation.DrawableRes

/**
 * A content-rating advisory attached to a media item: an age
 * classification, a content descriptor, or a [Custom] mark with a
 * host-supplied drawable.
 */
sealed interface ContentRating {

    /** An age classification as region-independent steps. */
    enum class Age : ContentRating {
        /** All ages. */
        ALL,
        /** Ages 6 and over. */
        SIX,
        /** Ages 9 and over. */
        NINE,
        /** Ages 12 and over. */
        TWELVE,
        /** Ages 14 and over. */
        FOURTEEN,
        /** Ages 16 and over. */
        SIXTEEN,
        /** Adults only. */
        EIGHTEEN
    }

    /**
     * A content descriptor — the "why" behind the [Age] classification.
     */
    enum class Descriptor : ContentRating {
        /** Violence. */
        VIOLENCE,
        /** Frightening scenes. */
        FEAR,
        /** Sexual content. */
        SEX,
        /** Discrimination and hate. */
        DISCRIMINATION,
        /** Drugs and alcohol. */
        DRUGS_ALCOHOL,
        /** Coarse language and profanity. */
        COARSE_LANGUAGE
    }

    /**
     * A rating this module doesn't model, identified by its icon resource.
     *
     * @param iconRes `@DrawableRes` to render.
     */
    class Custom(
        @DrawableRes val iconRes: Int
    ) : ContentRating
}
