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
    public fun findDrmFormat(helper: DownloadHelper): Format? {
        val cnt: Int = helper.periodCount
        for (i in 0 until cnt) {
            val info: MappedTrackInfo =
                helper.getMappedTrackInfo(i)
            val rc: Int = info.rendererCount

            for (r in 0 until rc) {
                val gs: TrackGroupArray = info.getTrackGroups(r)
                val size: Int = gs.length

                for (gi in 0 until size) {
                    val group: TrackGroup = gs.get(gi)
                    val fc: Int = group.length

                    for (fi in 0 until fc) {
                        val format: Format = group.getFormat(fi)
                        if (format.drmInitData != null) {
                            return format
                        }
                    }
                }
            }
        }
        return null as Format?
    }
}
