package com.miteno.api

/**
 * DRM scheme to target. [DrmConfig.Builder] defaults to `WIDEVINE`.
 */
enum class DrmScheme { WIDEVINE, PLAYREADY, CLEARKEY }
