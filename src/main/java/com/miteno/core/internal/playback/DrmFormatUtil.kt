/*
 * Searches a prepared DownloadHelper's mapped tracks for the first format that carries DRM init
 * data. The search walks period by period, then renderer, track group and format.
 */
package com.miteno.core.internal.playback

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.MappingTrackSelector.MappedTrackInfo

internal object DrmFormatUtil {
    @OptIn(UnstableApi::class)
    fun findDrmFormat(helper: DownloadHelper): Format? {
        // The first match in this nested order wins, so a DRM format in period 0 is returned
        // before any in period 1.
        for (i in 0 until helper.periodCount) {
            val info: MappedTrackInfo =
                helper.getMappedTrackInfo(i)
            for (r in 0 until info.rendererCount) {
                val gs: TrackGroupArray = info.getTrackGroups(r)
                for (gi in 0 until gs.length) {
                    val group: TrackGroup = gs[gi]
                    for (fi in 0 until group.length) {
                        val format: Format = group.getFormat(fi)
                        if (format.drmInitData != null) {
                            return format
                        }
                    }
                }
            }
        }
        // Null means no format in any period declares DRM init data, as with clear content.
        return null
    }
}
