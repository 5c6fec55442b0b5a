package com.miteno.core.internal.playback

import java.io.IOException

/**
 * Raised when an offline DRM licence cannot be acquired.
 */
internal class LicenseAcquisitionException(cause: Exception) :
  IOException("offline license acquisition failed", cause)
