package com.miteno.core.internal.playback;

import java.io.IOException;

/**
 * Thrown when the license server answers a license request with an HTTP error status.
 */
public final class LicenseRequestException extends IOException {
    /** HTTP status returned by the license server. */
    public final int statusCode;

    /**
     * The status code is kept as a field so callers can branch on it without parsing the message.
     */
    public LicenseRequestException(int statusCode) {
        super("License request failed: HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
