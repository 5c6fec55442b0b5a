/*
 * Bridges the public download API onto a Media3 DownloadManager supplied by infra. Beside the
 * Media3 download index it keeps a metadata store, infra.metaStore, that holds titles, posters and
 * offline license keys keyed by media URL. add records metadata and stashes the request in
 * pendingItems; prepareDownload then resolves tracks, optionally fetches an offline DRM license
 * and hands a DownloadRequest to OGDownloadService. If preparation fails, the entry is flagged
 * pending, so getDownloads still lists it and resume can retry it. A Media3 listener updates that
 * pending flag and starts or stops a progress poller, while renewLicense and removeDownload
 * acquire and release keys through the same DRM session setup.
 */
package com.miteno.core.internal.playback

import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadService
import com.miteno.api.DrmConfig
import com.miteno.api.DrmScheme
import com.miteno.api.OGMediaItem
import com.miteno.api.MiteNoError
import com.miteno.api.StreamType
import com.miteno.api.downloads.OGDownload
import com.miteno.api.downloads.OGDownloadConfig
import com.miteno.api.downloads.OGDownloadListener
import com.miteno.api.downloads.OGDownloadManager
import com.miteno.api.downloads.OGDownloadState
import com.miteno.api.downloads.OfflineLicenseInfo
import com.miteno.internal.downloads.OGDownloadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Implementação da [OGDownloadManager] API pública.
 */
internal class OfflineDownloadManager(
    val infra: DownloadEngine,
) : OGDownloadManager {

    private val context = infra.context
    /**
     * Copy-on-write set: each dispatch loop iterates a snapshot, so a listener can add or remove
     * listeners from inside a callback without a ConcurrentModificationException; adding the same
     * listener twice has no effect.
     */
    val listeners = java.util.concurrent.CopyOnWriteArraySet<OGDownloadListener>()
    /**
     * All launches run on the main thread, and the SupervisorJob keeps one failed prepareDownload
     * or license release from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // pending downloads que ainda não começaram
    private val pendingItems = java.util.concurrent.ConcurrentHashMap<String, Pair<OGMediaItem, OGDownloadConfig>>()

    // periodic progress sync job — only active when downloads are in progress
    var syncJob: Job? = null

    /**
     * Both listeners are registered at construction, so events for downloads that were already in
     * the Media3 index still update metaStore before any public listener exists.
     */
    init {
        infra.downloadManager.addListener(
            object : androidx.media3.exoplayer.offline.DownloadManager.Listener {
                override fun onDownloadChanged(
                    downloadManager: androidx.media3.exoplayer.offline.DownloadManager,
                    download: Download,
                    finalException: Exception?,
                ) {
                    // The request id is the media URL, because prepareDownload builds the request
                    // with item.url as its id, so it matches metaStore keys.
                    val key = download.request.id
                    val item = infra.metaStore.getEntry(key)
                    // Downloads with no metadata entry leave metaStore untouched but still
                    // re-evaluate the poller below.
                    if (item != null) {
                        when (download.state) {
                            Download.STATE_COMPLETED -> {
                                // Clearing pending takes the entry out of the pending-only branch
                                // of getDownloads; copy keeps the licenseData and expiry written
                                // earlier by prepareDownload.
                                infra.metaStore.putEntry(item.copy(pending = false))
                            }
                            Download.STATE_FAILED -> {
                                // A Media3 failure marks the entry pending, which lets resume
                                // prepare it again when pendingItems still holds its request.
                                infra.metaStore.putEntry(item.copy(pending = true))
                            }
                            else -> {}
                        }
                    }
                    // Every state change re-evaluates the poller: QUEUED to DOWNLOADING starts it,
                    // and the last DOWNLOADING to COMPLETED stops it.
                    updateSyncJob()
                }

                override fun onDownloadRemoved(
                    downloadManager: androidx.media3.exoplayer.offline.DownloadManager,
                    download: Download,
                ) {
                    // A removal can leave nothing downloading, so the poller is re-evaluated and
                    // cancelled if so.
                    updateSyncJob()
                }

                override fun onIdle(downloadManager: androidx.media3.exoplayer.offline.DownloadManager) {
                    // Idle means no download is running, so this normally cancels the poller.
                    updateSyncJob()
                }
            }
        )
        // Listeners hear state changes, failures and removals through the relay.
        infra.downloadManager.addListener(DownloadEventRelay(this))
    }

    /**
     * Runs after prepare and before getDownloadRequest; with no height cap and no languages the
     * helper's default selection is left as it is.
     */
    private fun configureTrackSelection(helper: DownloadHelper, config: OGDownloadConfig) {
        val maxVideoHeight = config.maxVideoHeight
        if (maxVideoHeight != null) {
            // Only height is capped and width is left unbounded, so a config of 720 keeps any
            // video track at most 720 lines tall, whatever its width.
            val params = DownloadHelper.getDefaultTrackSelectorParameters(context)
                .buildUpon()
                .setMaxVideoSize(Int.MAX_VALUE, maxVideoHeight)
                .build()
            // Each period has its selection cleared and replaced, so the cap holds for every
            // period of a multi-period stream.
            for (p in 0 until helper.periodCount) {
                helper.clearTrackSelections(p)
                helper.addTrackSelection(p, params)
            }
        }
        // Languages are added on top of the current selection rather than replacing it, e.g.
        // ["en", "fr"] adds both audio renditions to the tracks already chosen.
        if (config.audioLanguages.isNotEmpty()) {
            helper.addAudioLanguagesToSelection(*config.audioLanguages.toTypedArray())
        }
        if (config.subtitleLanguages.isNotEmpty()) {
            // false keeps text tracks of undetermined language out, so only the listed languages
            // get subtitles.
            helper.addTextLanguagesToSelection(false, *config.subtitleLanguages.toTypedArray())
        }
    }

    /**
     * The poller runs only while at least one download is DOWNLOADING and at least one listener is
     * registered; it is called from the Media3 listener and from addListener.
     */
    fun updateSyncJob() {
        val anyDownloading = infra.downloadManager.currentDownloads
            .any { it.state == Download.STATE_DOWNLOADING }
        if (anyDownloading && listeners.isNotEmpty()) {
            // isActive != true covers both a null and a finished job, so no second poller is
            // launched while one is still active.
            if (syncJob?.isActive != true) {
                // Progress is pushed about once a second on the main dispatcher until the job is
                // cancelled or nothing is downloading.
                syncJob = scope.launch { DownloadProgressPollCoroutine(this@OfflineDownloadManager)(this) }
            }
        } else {
            // Cancelling and nulling lets the next qualifying call launch a fresh job.
            syncJob?.cancel()
            syncJob = null
        }
    }

    private fun syncAllDownloads() {
        // Collect currently-downloading URLs
        val downloadingUrls = mutableSetOf<String>()
        infra.downloadManager.currentDownloads.forEach { d ->
            if (d.state == Download.STATE_DOWNLOADING) {
                downloadingUrls.add(d.request.id)
            }
        }
        for (url in downloadingUrls) {
            val ogDownload = getDownload(url) ?: continue
            for (l in listeners) l.onDownloadProgress(ogDownload)
        }
    }

    /**
     * Maps a Media3 download plus its metadata into the public model; a non-null overrideState
     * replaces the state mapped from the download.
     */
    fun toDownload(download: Download, overrideState: OGDownloadState?): OGDownload {
        val key = download.request.id
        val entry = infra.metaStore.getEntry(key)
        val state = overrideState ?: when (download.state) {
            Download.STATE_COMPLETED -> OGDownloadState.COMPLETED
            Download.STATE_DOWNLOADING -> OGDownloadState.DOWNLOADING
            Download.STATE_FAILED -> OGDownloadState.FAILED
            Download.STATE_QUEUED -> OGDownloadState.QUEUED
            // A stopped download with a stop reason, such as the one pause sets, reads as PAUSED;
            // with STOP_REASON_NONE it is only waiting to run and reads as QUEUED.
            Download.STATE_STOPPED -> {
                if (download.stopReason != Download.STOP_REASON_NONE) OGDownloadState.PAUSED else OGDownloadState.QUEUED
            }
            Download.STATE_REMOVING -> OGDownloadState.REMOVING
            Download.STATE_RESTARTING -> OGDownloadState.DOWNLOADING
            else -> OGDownloadState.QUEUED
        }
        // Title and poster come from metaStore, not from the request data; license info is present
        // whenever a key set id is stored, even if its expiry is null.
        return OGDownload(
            url = key,
            title = entry?.title,
            posterUrl = entry?.posterUrl,
            state = state,
            progressPercent = download.percentDownloaded,
            bytesDownloaded = download.bytesDownloaded,
            license = if (entry?.licenseData != null)
                OfflineLicenseInfo(entry.licenseExpiry) else null,
            thumbnailTrackUrl = entry?.thumbnailTrackUrl,
        )
    }

    /**
     * Builds the view of a download that never reached the Media3 index: it is always FAILED with
     * zero progress and zero bytes, since no Download exists to report them.
     */
    private fun toDownload(entry: DownloadRecord): OGDownload {
        return OGDownload(
            url = entry.url,
            title = entry.title,
            posterUrl = entry.posterUrl,
            state = OGDownloadState.FAILED,
            progressPercent = 0f,
            bytesDownloaded = 0L,
            license = if (entry.licenseData != null) OfflineLicenseInfo(entry.licenseExpiry) else null,
            thumbnailTrackUrl = entry.thumbnailTrackUrl,
        )
    }

    /**
     * Merges two sources, every Media3 index row and then metaStore entries still flagged pending
     * whose URL is not in the index, so a URL never appears twice.
     */
    override fun getDownloads(): List<OGDownload> {
        val list = mutableListOf<OGDownload>()

        // 1) Downloads from ExoPlayer DownloadIndex
        val exoUrls = mutableSetOf<String>()
        // use closes the cursor even if mapping a row throws.
        infra.downloadManager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                list.add(toDownload(cursor.download, null))
                exoUrls.add(cursor.download.request.id)
            }
        }

        // 2) Pending downloads that failed before starting (e.g. no internet)
        for (entry in synchronized(infra.metaStore) { infra.metaStore.entries.value.values.toList() }) {
            // A URL that failed during prepare has no index row and pending=true, so it is listed
            // as FAILED; one already listed from the index is skipped.
            if (entry.pending && entry.url !in exoUrls) {
                list.add(toDownload(entry))
            }
        }

        return list
    }

    /**
     * Same precedence as getDownloads: the index row wins, a pending-only metadata entry comes
     * next, and anything else yields null.
     */
    override fun getDownload(url: String): OGDownload? {
        infra.downloadManager.downloadIndex.getDownload(url)?.let { return toDownload(it, null) }
        val entry = infra.metaStore.getEntry(url)
        if (entry != null && entry.pending) return toDownload(entry)
        return null
    }

    /**
     * Enqueues a VOD item; any other stream type throws IllegalArgumentException from require
     * before anything is stored.
     */
    override fun add(item: OGMediaItem, config: OGDownloadConfig) {
        require(item.streamType == StreamType.VOD) {
            "Only VOD can be downloaded (was ${item.streamType})"
        }

        // dedupe check — don't re-enqueue unless the previous attempt failed
        val existing = infra.downloadManager.downloadIndex.getDownload(item.url)
        // An index row in any state but FAILED makes this a no-op, so a second add keeps the first
        // config; a failed row or a URL absent from the index is prepared again.
        if (existing != null && existing.state != Download.STATE_FAILED) {
            return
        }

        // Store basic metadata immediately
        val entry = DownloadRecord(
            url = item.url,
            title = item.title,
            posterUrl = item.posterUrl,
            thumbnailTrackUrl = item.thumbnailTrackUrl,
            licenseUrl = item.drm?.licenseUrl,
            licenseData = null,
            licenseExpiry = null,
            pending = false,
        )
        // The fresh record replaces any previous entry for the URL, dropping stored licenseData
        // and the pending flag until prepareDownload writes them again.
        infra.metaStore.putEntry(entry)

        // Save pending for retry
        pendingItems[item.url] = item to config

        // Preparation runs asynchronously, so add returns before tracks are resolved, and
        // preparation failures reach callers only through onDownloadFailed.
        scope.launch {
            prepareDownload(item, config)
        }
    }

    /**
     * Order matters: prepare the helper, choose tracks, fetch and persist the license, build the
     * request, then send it; any exception on the way marks the entry pending and notifies
     * listeners instead of propagating.
     */
    suspend fun prepareDownload(item: OGMediaItem, config: OGDownloadConfig) {
        val helper = DownloadHelper.forMediaItem(
            context,
            MediaItem.Builder().setUri(item.url).build(),
            DefaultRenderersFactory(context),
            infra.httpFactory,
        )

        try {
            // Suspends until PrepareCallback resumes the continuation.
            suspendCancellableCoroutine { cont -> helper.prepare(PrepareCallback(cont)) }

            configureTrackSelection(helper, config)

            var drmKeySetId: ByteArray? = null

            // Only period 0 is scanned, and the first format carrying init data is used; a DRM
            // item whose tracks carry none is still downloaded, just without a key set id.
            if (item.drm != null) {
                // find the first track format that carries DRM init data
                val drmFormat = withContext(Dispatchers.IO) {
                    val trackGroups = if (helper.periodCount > 0) helper.getTrackGroups(0) else null
                    var found: Format? = null
                    if (trackGroups != null) {
                        groupLoop@ for (g in 0 until trackGroups.length) {
                            val group = trackGroups[g]
                            for (t in 0 until group.length) {
                                val format = group.getFormat(t)
                                if (format.drmInitData != null) {
                                    found = format
                                    break@groupLoop
                                }
                            }
                        }
                    }
                    found
                }

                if (drmFormat != null) {
                    // acquireLicense blocks on the license request and MediaDrm, so it runs on the
                    // IO dispatcher.
                    val (keySetId, exp) = withContext(Dispatchers.IO) {
                        acquireLicense(item, drmFormat)
                    }
                    drmKeySetId = keySetId
                    // Persist key and expiry immediately (before STATE_COMPLETED fires)
                    val existing = infra.metaStore.getEntry(item.url)
                    // If the entry is gone by now, the key is not stored, though the request below
                    // still carries it.
                    if (existing != null) {
                        infra.metaStore.putEntry(existing.copy(licenseData = keySetId, licenseExpiry = exp))
                    }
                }
            }

            // The item title is stored as the request data
            val displayTitle = (item.title ?: "")
            // item.url becomes the request id, which ties index rows, metaStore entries and
            // pendingItems to one key; a null title yields an empty data array.
            val request = helper.getDownloadRequest(
                item.url,
                displayTitle.toByteArray(Charsets.UTF_8),
            ).let { req ->
                if (drmKeySetId != null) req.copyWithKeySetId(drmKeySetId) else req
            }

            // remove from pending now that it's being sent to DownloadService
            pendingItems.remove(item.url)

            // From here on, progress, completion and failure arrive through the Media3 listeners
            // registered in init.
            DownloadService.sendAddDownload(
                context, OGDownloadService::class.java, request, false,
            )
        } catch (e: Exception) {
            // if something goes wrong, mark the entry pending for retry
            val isLicenseFailure = e is LicenseAcquisitionException
            // pendingItems still holds the request, because it is removed only just before
            // sendAddDownload, so resume can call prepareDownload again.
            val failedEntry = infra.metaStore.getEntry(item.url)
            if (failedEntry != null) {
                infra.metaStore.putEntry(failedEntry.copy(pending = true))
            }
            // Listeners receive the FAILED pending-only view; for a license failure the error
            // carries e.cause, otherwise e itself.
            infra.metaStore.getEntry(item.url)?.let { toDownload(it) }?.let { download ->
                for (l in listeners) {
                    l.onDownloadFailed(
                        download,
                        if (isLicenseFailure) {
                            MiteNoError.Download(
                                MiteNoError.Codes.DOWNLOAD_LICENSE_FETCH_FAILED, "DOWNLOAD_LICENSE_FETCH_FAILED",
                                e.message ?: "offline license acquisition failed", true, e.cause,
                            )
                        } else {
                            MiteNoError.Download(
                                MiteNoError.Codes.DOWNLOAD_FAILED, "DOWNLOAD_FAILED",
                                e.message ?: "download preparation failed", true, e,
                            )
                        },
                    )
                }
            }
        } finally {
            // Runs on success, on failure and on cancellation alike.
            helper.release()
        }
    }

    /**
     * Fetches an offline key set for one DRM format and returns it with an absolute expiry in
     * epoch milliseconds; it blocks, so the callers here run it on IO.
     */
    fun acquireLicense(
        item: OGMediaItem,
        drmInitData: Format,
    ): Pair<ByteArray?, Long?> {
        // This check sits outside the try, so a missing config throws a plain
        // IllegalStateException rather than LicenseAcquisitionException.
        val drmConfig = item.drm ?: throw IllegalStateException("no drm config")
        // The when is an exhaustive expression over DrmScheme, so a new scheme stops this, and the
        // copies in removeDownload and renewLicense, from compiling until it is mapped.
        val schemeUuid = when (drmConfig.scheme) {
            DrmScheme.WIDEVINE -> androidx.media3.common.C.WIDEVINE_UUID
            DrmScheme.PLAYREADY -> androidx.media3.common.C.PLAYREADY_UUID
            DrmScheme.CLEARKEY -> androidx.media3.common.C.CLEARKEY_UUID
        }

        // LicenseCallback carries the config, the item and a shared timeout client into each key
        // request.
        val drmSessionManager = androidx.media3.exoplayer.drm.DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(
                schemeUuid,
                androidx.media3.exoplayer.drm.FrameworkMediaDrm.DEFAULT_PROVIDER,
            )
            .build(LicenseCallback(drmConfig, item, MiteNoImpl.timeoutClient.value))

        val offlineLicenseHelper = androidx.media3.exoplayer.drm.OfflineLicenseHelper(
            drmSessionManager,
            androidx.media3.exoplayer.drm.DrmSessionEventListener.EventDispatcher(),
        )
        try {
            // download the license
            val keySetId = offlineLicenseHelper.downloadLicense(drmInitData)
            val licenseDuration =
                offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId) // Pair<Long, Long>

            // license duration in seconds (very large values mean unlimited)
            val durationSeconds = licenseDuration.first
            // exp in milliseconds (null if unlimited or expired), computed from duration + now;
            // the upper bound keeps the millisecond sum from overflowing
            val exp: Long? = if (durationSeconds in 1..<4611686018427387L) {
                // e.g. 3600 seconds remaining gives now plus 3,600,000 ms; 0 and values at or past
                // the bound give null.
                durationSeconds * 1000 + System.currentTimeMillis()
            } else null

            return keySetId to exp
        } catch (e: Exception) {
            // Any failure, including one from getLicenseDurationRemainingSec, is wrapped, so
            // prepareDownload reports DOWNLOAD_LICENSE_FETCH_FAILED.
            throw LicenseAcquisitionException(e)
        } finally {
            // Runs on both paths, after the key set id and duration have been read.
            offlineLicenseHelper.release()
        }
    }

    override fun pause(url: String) {
        DownloadService.sendSetStopReason(
            context, OGDownloadService::class.java, url,
            1, false,
        )
    }

    /**
     * Two paths: a pending entry whose request is still in pendingItems is prepared again;
     * anything else has its stop reason cleared in the service.
     */
    override fun resume(url: String) {
        val pending = pendingItems[url]
        val entry = infra.metaStore.getEntry(url)

        // Se está pendente (falhou antes de iniciar), re-tenta preparar
        if (entry?.pending == true && pending != null) {
            // pending is cleared before relaunching, so getDownload stops reporting the entry as
            // FAILED while preparation runs; a new failure sets it again.
            infra.metaStore.putEntry(entry.copy(pending = false))
            scope.launch {
                prepareDownload(pending.first, pending.second)
            }
            return
        }

        DownloadService.sendSetStopReason(
            context, OGDownloadService::class.java, url,
            Download.STOP_REASON_NONE, false,
        )
    }

    /**
     * Releases any stored offline key in the background, then drops the download either directly
     * from metaStore or through the service.
     */
    override fun removeDownload(url: String, item: OGMediaItem?) {
        // release the stored offline license in the background
        val entry = infra.metaStore.getEntry(url)
        // These values are captured before pendingItems is cleared below, because the launched
        // coroutine runs after this method returns.
        val licenseData = entry?.licenseData
        val resolvedItem = item ?: pendingItems[url]?.first
        val resolvedLicenseUrl = entry?.licenseUrl

        if (licenseData != null) {
            scope.launch(Dispatchers.IO) {
                try {
                    // The license URL comes from the caller's item first, then from the stored
                    // record; with neither, the release is skipped.
                    val licenseUrl = resolvedItem?.drm?.licenseUrl
                        ?: resolvedLicenseUrl
                        ?: return@launch
                    // With no item, a config is built from the license URL alone, so the scheme is
                    // whatever DrmConfig.Builder sets when none is given.
                    val drmConfig = resolvedItem?.drm
                        ?: DrmConfig.Builder(licenseUrl).build()

                    val schemeUuid = when (drmConfig.scheme) {
                        DrmScheme.WIDEVINE -> androidx.media3.common.C.WIDEVINE_UUID
                        DrmScheme.PLAYREADY -> androidx.media3.common.C.PLAYREADY_UUID
                        DrmScheme.CLEARKEY -> androidx.media3.common.C.CLEARKEY_UUID
                    }

                    val drmSessionManager =
                        androidx.media3.exoplayer.drm.DefaultDrmSessionManager.Builder()
                            .setUuidAndExoMediaDrmProvider(
                                schemeUuid,
                                androidx.media3.exoplayer.drm.FrameworkMediaDrm.DEFAULT_PROVIDER,
                            )
                            .build(
                                LicenseCallback(
                                    drmConfig,
                                    resolvedItem ?: OGMediaItem.Builder(url).build(),
                                    MiteNoImpl.timeoutClient.value,
                                ),
                            )

                    val offlineLicenseHelper = androidx.media3.exoplayer.drm.OfflineLicenseHelper(
                        drmSessionManager,
                        androidx.media3.exoplayer.drm.DrmSessionEventListener.EventDispatcher(),
                    )
                    try {
                        // release the license
                        offlineLicenseHelper.releaseLicense(licenseData)
                    } finally {
                        // Runs even when releaseLicense throws, and such a throw is then swallowed
                        // by the outer catch.
                        offlineLicenseHelper.release()
                    }
                } catch (_: Exception) {
                    // safe to ignore — remove download regardless
                }
            }
        }

        // remove from pending list
        pendingItems.remove(url)

        // clean up the internal metadata entry
        // only remove if this is a pending-only download (never entered ExoPlayer index).
        if (entry?.pending == true && infra.downloadManager.downloadIndex.getDownload(url) == null) {
            // Locks metaStore, as getDownloads does while copying entries, so this removal and
            // save do not interleave with that snapshot.
            synchronized(infra.metaStore) {
                // save runs only when an entry was actually removed.
                if (infra.metaStore.entries.value.remove(url) != null) {
                    infra.metaStore.save()
                }
            }
        } else {
            // download is in the index — use DownloadService for clean removal
            DownloadService.sendRemoveDownload(
                context, OGDownloadService::class.java, url, false,
            )
        }
    }

    /**
     * Pauses all downloads through the service; unlike pause, it sets no stop reason on individual
     * downloads.
     */
    override fun pauseAll() {
        DownloadService.sendPauseDownloads(context, OGDownloadService::class.java, false)
    }

    /**
     * Lifts only the global pause; per-download stop reasons set by pause stay in place.
     */
    override fun resumeAll() {
        DownloadService.sendResumeDownloads(context, OGDownloadService::class.java, false)
    }

    /**
     * Replaces the stored key with a freshly acquired one; throws if the URL has no metadata
     * entry, the item has no DrmConfig, or the stream carries no DRM init data.
     */
    override suspend fun renewLicense(item: OGMediaItem): OfflineLicenseInfo {
        val entry = infra.metaStore.getEntry(item.url)
            ?: throw IllegalStateException("no download for ${item.url}")
        if (item.drm == null) throw IllegalArgumentException("item has no DrmConfig")

        // prepare a fresh DownloadHelper to read the stream's DRM init data
        val helper = DownloadHelper.forMediaItem(
            context,
            MediaItem.Builder().setUri(item.url).build(),
            DefaultRenderersFactory(context),
            infra.httpFactory,
        )

        try {
            suspendCancellableCoroutine { cont -> helper.prepare(PrepareCallback(cont)) }

            // Same scan as prepareDownload: period 0 only, first format with init data.
            val drmInitData = withContext(Dispatchers.IO) {
                // walk tracks to find DRM init data
                val allGroups = if (helper.periodCount > 0) helper.getTrackGroups(0) else null
                var initData: Format? = null
                if (allGroups != null) {
                    for (i in 0 until allGroups.length) {
                        val g = allGroups[i]
                        for (t in 0 until g.length) {
                            val fmt = g.getFormat(t)
                            if (fmt.drmInitData != null) { initData = fmt; break }
                        }
                        if (initData != null) break
                    }
                }
                initData
            } ?: throw IllegalStateException("stream carries no DRM init data")

            // The new key is fetched before the old one is released, so a failed fetch leaves the
            // stored key in place.
            val (newKeySetId, newExpiry) = withContext(Dispatchers.IO) {
                acquireLicense(item, drmInitData)
            }

            // release the old license
            if (entry.licenseData != null) {
                withContext(Dispatchers.IO) {
                    // Releases with the caller's item config, not a config stored at download
                    // time.
                    val drmConfig = item.drm
                        ?: throw IllegalStateException("item has no DrmConfig")
                    val schemeUuid = when (drmConfig.scheme) {
                        DrmScheme.WIDEVINE -> androidx.media3.common.C.WIDEVINE_UUID
                        DrmScheme.PLAYREADY -> androidx.media3.common.C.PLAYREADY_UUID
                        DrmScheme.CLEARKEY -> androidx.media3.common.C.CLEARKEY_UUID
                    }

                    val dsm = androidx.media3.exoplayer.drm.DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(
                            schemeUuid,
                            androidx.media3.exoplayer.drm.FrameworkMediaDrm.DEFAULT_PROVIDER,
                        )
                        .build(LicenseCallback(drmConfig, item, MiteNoImpl.timeoutClient.value))

                    val lh = androidx.media3.exoplayer.drm.OfflineLicenseHelper(
                        dsm,
                        androidx.media3.exoplayer.drm.DrmSessionEventListener.EventDispatcher(),
                    )
                    try {
                        lh.releaseLicense(entry.licenseData)
                    } finally {
                        lh.release()
                    }
                }
            }

            // pending is cleared as well, so a renewed entry leaves the pending-only listing.
            infra.metaStore.putEntry(
                entry.copy(licenseData = newKeySetId, licenseExpiry = newExpiry, pending = false),
            )

            return OfflineLicenseInfo(newExpiry)
        } finally {
            helper.release()
        }
    }

    /**
     * Re-evaluates the poller so that a first listener added while downloads are running starts
     * receiving progress.
     */
    override fun addListener(listener: OGDownloadListener) {
        listeners.add(listener)
        updateSyncJob()
    }

    override fun removeListener(listener: OGDownloadListener) {
        listeners.remove(listener)
    }
}
