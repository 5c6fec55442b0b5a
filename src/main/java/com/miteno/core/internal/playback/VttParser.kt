package com.miteno.core.internal.playback

import java.net.URI

/**
 * Parses a WebVTT thumbnail manifest. Supports both forms:
 *
 * - **sprite-sheet:** `text = relative url + '#xywh=x,y,w,h'`
 * - **individual images:** `text = relative url` (whole image is the preview)
 *
 * A malformed cue is skipped rather than failing the whole file. URLs are resolved
 * relative to the VTT's own URL.
 */
internal object VttParser {
    /**
     * Cues whose times fail to parse, or whose URL cannot be resolved, are dropped; the rest of
     * the file still parses.
     */
    fun parseCues(
        vtt: String,
        vttUrl: String,
    ): List<ThumbnailCue> {
        val cues = mutableListOf<ThumbnailCue>()
        val lines = vtt.lines()
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            val arrow = line.indexOf("-->")
            if (arrow < 0) {
                i++
                continue
            }
            val start = parseTimestamp(line.substring(0, arrow).trim())
            // Text after the end time, such as cue settings ("00:05.000 align:start"), is cut at
            // the first space.
            val end = parseTimestamp(line.substring(arrow + 3).trim().substringBefore(' '))
            // The image reference is the next non-blank line.
            var j = i + 1
            while (j < lines.size && lines[j].isBlank()) j++
            if (start != null && end != null && j < lines.size) {
                val ref = lines[j].trim()
                if (ref.isNotEmpty() && !ref.contains("-->")) {
                    val urlPart = ref.substringBefore("#xywh=")
                    val resolved = runCatching { URI(vttUrl).resolve(urlPart).toString() }.getOrNull()
                    if (resolved != null) {
                        // Anything other than exactly four integers (e.g. "#xywh=0,0,160") makes
                        // the cue a whole image with zero offsets and size.
                        val coords =
                            ref
                                .substringAfter("#xywh=", "")
                                .split(",")
                                .mapNotNull { it.trim().toIntOrNull() }
                                .takeIf { it.size == 4 }
                        cues +=
                            ThumbnailCue(
                                startMs = start,
                                endMs = end,
                                imageUrl = resolved,
                                x = coords?.get(0) ?: 0,
                                y = coords?.get(1) ?: 0,
                                width = coords?.get(2) ?: 0,
                                height = coords?.get(3) ?: 0,
                                hasRegion = coords != null,
                            )
                    }
                }
                // Jump to the reference line, unless it is the next cue's timing line; the i++ below
                // then moves past it.
                if (!ref.contains("-->")) i = j
            }
            i++
        }
        // sortedBy is stable, so cues with equal start times keep file order.
        return cues.sortedBy { it.startMs }
    }

    /** Parses `[HH:]MM:SS.mmm` into milliseconds. */
    fun parseTimestamp(ts: String): Long? {
        val parts = ts.split(":")
        // "01:02:03.5" gives (3600 + 120) * 1000 + 3500 = 3723500 ms; "02:03.25" gives 123250.
        if (parts.size !in 2..3) return null
        // Seconds may omit the fraction; sub-millisecond digits are truncated by toLong. Decimal, so
        // "01.001" gives 1001 (as a double, 1.001 * 1000 truncates to 1000).
        val sec = parts.last().toBigDecimalOrNull() ?: return null
        val min = parts[parts.size - 2].toLongOrNull() ?: return null
        val hr = if (parts.size == 3) parts[0].toLongOrNull() ?: return null else 0L
        return (hr * 3600 + min * 60) * 1000 + sec.movePointRight(3).toLong()
    }
}
