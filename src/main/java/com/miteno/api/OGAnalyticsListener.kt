/*
 * Callback that receives each AnalyticsEvent; usable as a Kotlin lambda.
 */
package com.miteno.api

fun interface OGAnalyticsListener {
    fun onEvent(event: AnalyticsEvent)
}
