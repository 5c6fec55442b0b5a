/*
 * Suspend-callable wrapper returning DrmFormatUtil's first DRM format for its helper, or null.
 */
package com.miteno.core.internal.playback

import androidx.media3.common.Format
import androidx.media3.exoplayer.offline.DownloadHelper

internal class FindDrmFormatCoroutine internal constructor(private val helper: DownloadHelper) {
    public suspend operator fun invoke(): Format? = DrmFormatUtil.findDrmFormat(helper)
}
