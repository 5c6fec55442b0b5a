package com.miteno.core.internal.playback

import android.util.Base64
import java.io.File
import org.json.JSONObject

/**
 * Keeps download metadata in meta.json, keyed by URL. The map is loaded on first access, and every
 * put rewrites the whole file.
 */
internal class MetaStore(
    val file: File
) {

    val entries: Lazy<LinkedHashMap<String, DownloadRecord>> = lazy { loadEntries(this) }

    @Synchronized
    fun getEntry(url: String): DownloadRecord? = entries.value[url]

    @Synchronized
    fun putEntry(meta: DownloadRecord) {
        // Putting an existing URL replaces its record, and the LinkedHashMap keeps the record's
        // original position.
        entries.value[meta.url] = meta
        save()
    }

    /**
     * Not synchronized itself; putEntry calls it while holding the store's lock.
     */
    fun save() {
        val json = JSONObject().apply {
            entries.value.values.forEach { entry ->
                put(entry.url, JSONObject().apply {
                    // Nulls are written as empty strings and -1, and loadEntries reads them back
                    // as null.
                    put("title", entry.title ?: "")
                    put("posterUrl", entry.posterUrl ?: "")
                    put("thumbnailTrackUrl", entry.thumbnailTrackUrl ?: "")
                    put("licenseUrl", entry.licenseUrl ?: "")
                    put(
                        "keySetId",
                        entry.licenseData?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""
                    )
                    put("licenseExpiresAtMs", entry.licenseExpiry ?: -1L)
                    put("licenseFailed", entry.pending)
                })
            }
        }
        // Write to a sibling temp file and rename it over the live one, so a crash mid-write cannot
        // leave a truncated meta.json. If the rename fails, the file is written directly.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.toString())
        if (!tmp.renameTo(file)) {
            file.writeText(json.toString()) // fallback: best-effort non-atomic write
            tmp.delete()
        }
    }

    companion object {
        fun loadEntries(store: MetaStore): LinkedHashMap<String, DownloadRecord> {
            val map = LinkedHashMap<String, DownloadRecord>()
            // A missing file yields an empty map.
            if (!store.file.exists()) return map
            try {
                val root = JSONObject(store.file.readText())
                root.keys().forEach { url ->
                    // An entry that is not an object is skipped; the others are still read.
                    val o = root.optJSONObject(url) ?: return@forEach
                    map[url] = DownloadRecord(
                        url = url,
                        title = o.optString("title").ifEmpty { null },
                        posterUrl = o.optString("posterUrl").ifEmpty { null },
                        thumbnailTrackUrl = o.optString("thumbnailTrackUrl").ifEmpty { null },
                        licenseUrl = o.optString("licenseUrl").ifEmpty { null },
                        licenseData = o.optString("keySetId").ifEmpty { null }
                            ?.let { Base64.decode(it, Base64.NO_WRAP) },
                        licenseExpiry = o.optLong("licenseExpiresAtMs", -1L).takeIf { it > 0 },
                        pending = o.optBoolean("licenseFailed", false)
                    )
                }
            } catch (_: Exception) {
                // Unreadable meta keeps the entries read so far. The file is copied to
                // meta.json.bak first, so the next save cannot overwrite the records it holds.
                store.file.copyTo(File(store.file.path + ".bak"), overwrite = true)
            }
            return map
        }
    }
}
