/*
 * Describes one playable item whose only way in is the Builder. The builder starts from defaults
 * (VOD stream type, no DRM, no ads, no thumbnail track, empty subtitle and rating lists). build()
 * checks the url and hands every field to the private constructor.
 */
package com.miteno.api

import com.miteno.api.ads.AdBreakConfig

/** A media item to play; constructed via [Builder]. */
class OGMediaItem private constructor(
    val url: String,
    val streamType: StreamType,
    val title: String?,
    val posterUrl: String?,
    val drm: DrmConfig?,
    val sideloadedSubtitles: List<SubtitleSource>,
    /** URL of the thumbnail track, or null. */
    val thumbnailTrackUrl: String?,
    /** Ad schedule for the item, or null for no ads. */
    val adBreaks: AdBreakConfig?,
    /** Content-rating advisories; empty for unrated content. */
    val contentRatings: List<ContentRating>
) {
    /**
     * Every setter overwrites the earlier value and returns the same builder, so the last call
     * wins. build() may run repeatedly, and each call yields a new item from the current state.
     */
    class Builder(private val url: String) {
        private var streamType: StreamType = StreamType.VOD
        private var title: String? = null
        private var posterUrl: String? = null
        private var drm: DrmConfig? = null
        private var sideloadedSubtitles: List<SubtitleSource> = emptyList()
        private var thumbnailTrackUrl: String? = null
        private var adBreaks: AdBreakConfig? = null
        private var contentRatings: List<ContentRating> = emptyList()

        fun setStreamType(streamType: StreamType): Builder {
            this.streamType = streamType
            return this
        }

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setPosterUrl(url: String?): Builder {
            this.posterUrl = url
            return this
        }

        /**
         * Passing null clears any DRM set earlier.
         */
        fun setDrm(drm: DrmConfig?): Builder {
            this.drm = drm
            return this
        }

        fun setSideloadedSubtitles(subtitles: List<SubtitleSource>): Builder {
            // toList takes a snapshot, so later changes to the caller's mutable list don't reach
            // the built item.
            this.sideloadedSubtitles = subtitles.toList()
            return this
        }

        /** WebVTT thumbnail track URL, or null. */
        fun setThumbnailTrack(vttUrl: String?): Builder {
            this.thumbnailTrackUrl = vttUrl
            return this
        }

        fun setAdBreaks(adBreaks: AdBreakConfig?): Builder {
            this.adBreaks = adBreaks
            return this
        }

        /** Content-rating advisories for the item. */
        fun setContentRatings(ratings: List<ContentRating>): Builder {
            // Snapshot, as with subtitles.
            this.contentRatings = ratings.toList()
            return this
        }

        /**
         * Only the url is checked: isNotBlank rejects "" and whitespace such as "  ". Other fields
         * pass through unchecked.
         */
        fun build(): OGMediaItem {
            require(url.isNotBlank()) { "url must not be blank" }
            return OGMediaItem(
                url = url,
                streamType = streamType,
                title = title,
                posterUrl = posterUrl,
                drm = drm,
                sideloadedSubtitles = sideloadedSubtitles,
                thumbnailTrackUrl = thumbnailTrackUrl,
                adBreaks = adBreaks,
                contentRatings = contentRatings
            )
        }
    }

    /**
     * DRM appears only as true/false. Poster, subtitles, thumbnail, ads and ratings are left out.
     */
    override fun toString(): String =
        "OGMediaItem(url=$url, streamType=$streamType, title=$title, drm=${drm != null})"
}
