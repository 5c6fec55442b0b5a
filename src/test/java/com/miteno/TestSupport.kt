package com.miteno

import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Writes a mono WAV of [seconds] and returns the file. By default its samples are 8-bit A-law,
 * which no renderer plays under Robolectric (no codecs): the track stays unselected and the
 * player advances on its own clock, which follows the paused main looper. With [pcm] they are
 * 16-bit PCM, which the audio sink takes (its position then follows bytes written and real time).
 */
fun writeWav(file: File, seconds: Double = 1.5, sampleRate: Int = 8000, pcm: Boolean = false): File {
    val width = if (pcm) 2 else 1
    val bytes = (seconds * sampleRate).toInt() * width
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + bytes); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(if (pcm) 1 else 6); putShort(1)
        putInt(sampleRate); putInt(sampleRate * width); putShort(width.toShort()); putShort((8 * width).toShort())
        put("data".toByteArray()); putInt(bytes)
    }
    file.writeBytes(header.array() + ByteArray(bytes) { (it % 64).toByte() })
    return file
}

/**
 * Runs the paused main looper in small steps, with short real sleeps so that the playback thread
 * can work, until [condition] holds; fails after [timeoutMs] of real time.
 */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}

/** Runs the paused main looper through [ms] of fake time in one step. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
