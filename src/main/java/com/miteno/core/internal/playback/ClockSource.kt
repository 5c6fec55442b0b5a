package com.miteno.core.internal.playback

import android.os.SystemClock

/** Monotonic millisecond clock of the DRM renewal state; not affected by wall-clock changes. */
internal object ClockSource {
    val now: () -> Long = { SystemClock.elapsedRealtime() }
}
