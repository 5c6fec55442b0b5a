package com.miteno.core.internal.playback

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads the cues of a thumbnail WebVTT track and the images they reference, caching both.
 */
internal class ThumbnailTrack(
  private val vttUrl: String,
  private val httpClient: OkHttpClient
) {
  /**
   * Serialises cue loads so concurrent callers wait for a single fetch.
   */
  private val loadMutex = Mutex()

  // Kept only once a load returned at least one cue, so empty or failed loads are retried.
  private var cues: List<ThumbnailCue>? = null

  private val bitmapCache = BitmapCache()

  suspend fun loadCues(): List<ThumbnailCue> {
    return loadMutex.withLock {
      cues?.let { return@withLock it }

      // Network, HTTP and parse failures all yield an empty list.
      val loadedCues = runCatching {
        httpClient.newCall(Request.Builder().url(vttUrl).build()).execute().use { response ->
          if (!response.isSuccessful) return@use emptyList()
          VttParser.parseCues(response.body?.string().orEmpty(), vttUrl)
        }
      }.getOrDefault(emptyList())

      if (loadedCues.isNotEmpty()) {
        cues = loadedCues
      }
      loadedCues
    }
  }

  /**
   * Not guarded by the mutex; concurrent cache misses may fetch the same URL twice.
   */
  fun loadThumbnail(urlString: String): Bitmap? {
    bitmapCache.get(urlString)?.let { return it }

    // Failed or undecodable fetches return null and are not cached, so later calls retry them.
    return runCatching {
      httpClient.newCall(Request.Builder().url(urlString).build()).execute()
        .use { response ->
          if (!response.isSuccessful) return@use null
          response.body?.byteStream()?.use { BitmapFactory.decodeStream(it) }
        }
    }.getOrNull()?.also { bitmapCache.put(urlString, it) }
  }
}
