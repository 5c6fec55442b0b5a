package com.miteno

import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Writes a mono 16-bit PCM WAV of [seconds] (a 440 Hz tone) and returns the file. */
fun writeWav(file: File, seconds: Double = 1.5, sampleRate: Int = 8000): File {
    val samples = (seconds * sampleRate).toInt()
    val data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until samples) {
        data.putShort((Math.sin(2 * Math.PI * 440 * i / sampleRate) * 8000).toInt().toShort())
    }
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
        putInt(sampleRate); putInt(sampleRate * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(samples * 2)
    }
    file.writeBytes(header.array() + data.array())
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
