/*
 * Stand-in for the phone's audio output. Robolectric's AudioTrack shadow counts byte writes only,
 * while the player writes shorts; this shadow takes the short writes, plays them at the track's
 * sample rate (a write lasts as long as its frames), moves the playback head, and keeps the
 * interleaved PCM so that a run can check what was heard.
 */
package com.ixrovik.m500

import android.media.AudioTrack
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowPcmAudioTrack : ShadowAudioTrack() {
    companion object {
        private val pcm = ByteArrayOutputStream()

        /** The interleaved samples written since the last call. */
        fun takePlayed(): ShortArray = synchronized(pcm) {
            val b = pcm.toByteArray()
            pcm.reset()
            ShortArray(b.size / 2) { ((b[2 * it + 1].toInt() shl 8) or (b[2 * it].toInt() and 0xFF)).toShort() }
        }
    }

    @RealObject private lateinit var track: AudioTrack
    @Volatile private var frames = 0L

    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        synchronized(pcm) {
            for (i in offsetInShorts until offsetInShorts + sizeInShorts) {
                pcm.write(audioData[i].toInt()); pcm.write(audioData[i].toInt() shr 8)
            }
        }
        val n = sizeInShorts / track.channelCount
        Thread.sleep(n * 1000L / track.sampleRate)
        frames += n
        return sizeInShorts
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = frames.toInt()

    @Implementation
    override fun flush() { frames = 0 }
}
