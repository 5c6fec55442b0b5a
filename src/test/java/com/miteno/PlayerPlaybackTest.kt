package com.miteno

import com.miteno.api.MiteNo
import com.miteno.api.OGMediaItem
import com.miteno.api.PlaybackListener
import com.miteno.api.PlaybackState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerPlaybackTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun playsItemToItsEnd() {
        val wav = writeWav(File(context.cacheDir, "tone.wav"))
        val player = MiteNo.Builder(context).setProgressUpdateInterval(100).build()
        val states = mutableListOf<PlaybackState>()
        var plays = 0
        var progress = 0
        var completed = false
        player.addListener(object : PlaybackListener {
            override fun onStateChanged(state: PlaybackState) { states += state }
            override fun onPlay() { plays++ }
            override fun onProgress(positionMs: Long, bufferedMs: Long, durationMs: Long) { progress++ }
            override fun onPlaybackCompleted() { completed = true }
        })
        player.load(OGMediaItem.Builder(wav.toURI().toString()).build())
        idleUntil { completed }
        assertEquals(listOf(PlaybackState.BUFFERING, PlaybackState.READY, PlaybackState.ENDED), states)
        assertEquals(1, plays)
        assertTrue(progress > 3)
        assertEquals(1500L, player.durationMs)
        player.release()
    }
}
