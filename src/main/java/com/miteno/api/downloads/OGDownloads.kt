package com.miteno.api.downloads

import android.content.Context
import com.miteno.core.internal.playback.OGDownloadsFacade

/**
 * Entry point of offline downloads. Call [initialize] during app startup; later calls keep the
 * first config.
 */
object OGDownloads {

    /** Creates the downloads engine with [config] on the main thread. */
    fun initialize(context: Context, config: OGDownloadsConfig) {
        OGDownloadsFacade.initializeOnMain(context.applicationContext, config)
    }

    /** The download manager; creates the engine with the default config when not initialized. */
    fun getManager(context: Context): OGDownloadManager =
        OGDownloadsFacade.requireInstance(context.applicationContext).downloadTracker.value
}
