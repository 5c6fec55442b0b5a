/*
 * Builds the offline-download stack once per process: a non-evicting SimpleCache under
 * filesDir/miteno-downloads/media, an OkHttp-backed data source, a DownloadManager sharing that
 * cache and database provider, and a MetaStore over meta.json in the same directory. The init
 * order matters because downloadManager takes cache and httpFactory as arguments, so those are
 * assigned first. The companion's lock and instance hold the process-wide engine that
 * OGDownloadsFacade creates and reads.
 */
package com.miteno.core.internal.playback

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.scheduler.Requirements
import com.miteno.api.downloads.OGDownloadsConfig
import java.io.File
import java.util.concurrent.Executors

@UnstableApi
internal class DownloadEngine(context: Context, val config: OGDownloadsConfig) {

    val context: Context = context.applicationContext
    val cache: SimpleCache
    val httpFactory: OkHttpDataSource.Factory
    val downloadManager: DownloadManager
    val metaStore: MetaStore

    /**
     * Lazy, so OfflineDownloadManager receives this engine only after init has assigned every
     * field.
     */
    val downloadTracker: Lazy<OfflineDownloadManager> = lazy {
        OfflineDownloadManager(this)
    }

    /**
     * Streaming CacheDataSource: serves media already in the cache from disk and reads everything
     * else from the upstream source. It has no cache write sink, so it never writes to the cache.
     */
    val cacheDataSourceFactory: Lazy<CacheDataSource.Factory> = lazy {
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(this.context))
            .setCacheWriteDataSinkFactory(null)
    }

    init {
        val dir = File(context.applicationContext.filesDir, "miteno-downloads").apply { mkdirs() }
        val databaseProvider = StandaloneDatabaseProvider(this.context)
        // NoOpCacheEvictor keeps downloaded media until it is removed explicitly; media3 allows
        // one SimpleCache per directory, so a second engine over the same directory would fail.
        cache = SimpleCache(File(dir, "media"), NoOpCacheEvictor(), databaseProvider)
        httpFactory = OkHttpDataSource.Factory(MiteNoImpl.baseClient.value)

        downloadManager = DownloadManager(
            this.context,
            databaseProvider,
            cache,
            httpFactory,
            Executors.newFixedThreadPool(config.maxParallelDownloads)
        ).apply {
            maxParallelDownloads = config.maxParallelDownloads
            requirements = if (config.requireUnmeteredNetwork) {
                Requirements(Requirements.NETWORK_UNMETERED)
            } else {
                Requirements(Requirements.NETWORK)
            }
        }

        metaStore = MetaStore(File(dir, "meta.json"))
    }

    companion object {
        val lock = Any()

        /**
         * Volatile so the lock-free fast path in OGDownloadsFacade sees an instance published
         * under the lock.
         */
        @Volatile
        var instance: DownloadEngine? = null

        /**
         * Set once the downloads directory was found missing, so later lookups skip the disk check.
         */
        @Volatile
        var downloadsMissing: Boolean = false
    }
}
