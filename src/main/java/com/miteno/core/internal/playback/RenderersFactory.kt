/*
 * Builds the default renderers, but their decoders come from CodecAdapterFactory, which changes
 * encrypted audio configurations on Android 15 and later.
 */
package com.miteno.core.internal.playback

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter

internal class RenderersFactory(context: Context) : DefaultRenderersFactory(context) {

    private val codecAdapterFactory = CodecAdapterFactory(context)

    override fun getCodecAdapterFactory(): MediaCodecAdapter.Factory = codecAdapterFactory
}
