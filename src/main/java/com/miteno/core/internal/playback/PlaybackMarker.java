package com.miteno.core.internal.playback;

/**
 * Marker interface; declares no members.
 */
public interface PlaybackMarker {}
