/*
 * Creates and hands out the single DownloadEngine under DownloadEngine.lock. Explicit initialize
 * uses the caller's config, while getInstance uses OGDownloadsConfig.DEFAULT, and whichever runs
 * first fixes the config. The await and require paths build the engine on the main thread by
 * posting to its Looper and blocking the caller on a latch.
 */
package com.miteno.core.internal.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.util.UnstableApi
import com.miteno.api.downloads.OGDownloadsConfig
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@UnstableApi
internal object OGDownloadsFacade {

    fun initialize(context: Context, config: OGDownloadsConfig) {
        synchronized(DownloadEngine.lock) {
            if (DownloadEngine.instance == null) {
                DownloadEngine.instance = DownloadEngine(context, config)
            } else {
                Log.w(
                    "OGDownloads",
                    "initialize ignored: downloads already initialized (playback auto-initializes with the " +
                        "default config when downloads exist on disk). Call OGDownloads.initialize during " +
                        "app startup to customize."
                )
            }
        }
    }

    fun requireInstance(context: Context): DownloadEngine =
        DownloadEngine.instance ?: checkNotNull(awaitInstance(context, null))

    fun getInstance(context: Context): DownloadEngine =
        synchronized(DownloadEngine.lock) {
            DownloadEngine.instance
                ?: DownloadEngine(context, OGDownloadsConfig.DEFAULT).also { DownloadEngine.instance = it }
        }

    fun getInstanceIfAvailable(context: Context): DownloadEngine? {
        DownloadEngine.instance?.let { return it }
        if (DownloadEngine.downloadsMissing) return null
        if (!File(context.applicationContext.filesDir, "miteno-downloads").exists()) {
            DownloadEngine.downloadsMissing = true
            return null
        }
        // Waits at most 3000 ms; on timeout it returns null, while the posted block may still
        // create the engine later.
        return awaitInstance(context, 3000L)
    }

    fun awaitInstance(context: Context, timeoutMs: Long?): DownloadEngine? =
        runOnMainThread(timeoutMs) { getInstance(context) }

    @Suppress("UNCHECKED_CAST")
    fun <T> runOnMainThread(timeoutMs: Long?, block: () -> T): T? {
        val mainLooper = Looper.getMainLooper()
        // On the main thread the block runs directly, since posting and then waiting would block
        // the thread that must run it.
        if (Looper.myLooper() == mainLooper) return block()

        // Single-element arrays carry the result and error out of the posted lambda; countDown
        // happening before await returns makes their writes visible to the caller.
        val result = arrayOfNulls<Any>(1)
        val error = arrayOfNulls<Throwable>(1)
        val latch = CountDownLatch(1)
        Handler(mainLooper).post {
            try {
                result[0] = block()
            } catch (t: Throwable) {
                error[0] = t
            } finally {
                latch.countDown()
            }
        }
        if (timeoutMs == null) {
            latch.await()
        } else if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            return null
        }
        // An exception thrown on the main thread is rethrown on the caller's thread.
        error[0]?.let { throw it }
        return result[0] as T?
    }

    fun initializeOnMain(context: Context, config: OGDownloadsConfig) {
        runOnMainThread(null) { initialize(context, config) }
    }
}
