package com.miteno.core.internal.playback

import android.content.Context
import android.os.Build
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter

/**
 * MediaCodecAdapter.Factory that, on Android 15+, rebuilds the configuration of an
 * encrypted decoder without a surface that carries a loudness controller as a plain
 * audio-decoding configuration without that controller, then delegates to the
 * default factory. All other configurations are passed through unchanged.
 */
@UnstableApi
internal class CodecAdapterFactory(context: Context) : MediaCodecAdapter.Factory {

    private val delegate = DefaultMediaCodecAdapterFactory(context)

    override fun createAdapter(configuration: MediaCodecAdapter.Configuration): MediaCodecAdapter {
        // All four must hold: API 35 or higher, no output surface, a crypto object and a loudness
        // controller; anything else reaches the delegate unchanged.
        val effectiveConfiguration = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            configuration.surface == null &&
            configuration.crypto != null &&
            configuration.loudnessCodecController != null
        ) {
            // The null last argument drops the loudness controller while keeping codec info, media
            // format, format and crypto.
            MediaCodecAdapter.Configuration.createForAudioDecoding(
                configuration.codecInfo,
                configuration.mediaFormat,
                configuration.format,
                configuration.crypto,
                null,
            )
        } else {
            configuration
        }
        return delegate.createAdapter(effectiveConfiguration)
    }
}
