/*
 * Public mutable playback flags and times; enabled starts true, the rest false or zero.
 */
package com.miteno.core.internal.playback;

public final class PlaybackFlags {
    public boolean enabled = true;

    public boolean active;

    public boolean isReady;

    public boolean seeking;

    public boolean firstFrameReported;

    public long startTimeMs;

    public long lastPosition;
}
