package com.miteno.api

/**
 * The buffer role assigned to a slot.
 *
 * - [ACTIVE] — drives playback.
 * - [STANDBY] — buffers an inactive item ahead of time.
 */
enum class OGBufferRole { ACTIVE, STANDBY }
