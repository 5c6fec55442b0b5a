package com.miteno.api

/** Context passed to a [DrmTokenProvider] when it's asked for a token. */
class DrmTokenRequest(
    /** The `licenseUrl` of the item. */
    val licenseUrl: String,
    /** The item the license is for. */
    val mediaItem: OGMediaItem
)
