package com.miteno.api

/**
 * Marks members of the public API that only the MiteNo SDK itself and its host-side parts
 * (ads providers, Cast connectors) are meant to call. Using one elsewhere needs an explicit
 * opt-in; the SDK module opts in through its compiler arguments.
 */
@RequiresOptIn(
    level = RequiresOptIn.Level.ERROR,
    message = "Internal MiteNo API: not part of the stable surface.",
)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
public annotation class InternalMiteNoApi
