package com.miteno.api

/** Why a DRM renewal was triggered. */
enum class DrmRenewalReason {
    /** Renewal ahead of expiry. */
    PROACTIVE,
    /** Renewal in response to a failure. */
    REACTIVE
}
