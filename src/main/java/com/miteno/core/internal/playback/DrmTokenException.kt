/*
 * IOException reporting a failed DRM token fetch, wrapping its cause.
 */
package com.miteno.core.internal.playback

import java.io.IOException

internal class DrmTokenException(cause: Throwable?) :
    IOException("DRM token fetch failed after 3 attempts", cause)
