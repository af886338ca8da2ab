/*
 * Plays an alert by looking up a recorded voice file for a category and playing it with
 * MediaPlayer. If no file resolves or playback cannot start, it speaks the given text through
 * Speaker instead. At most one MediaPlayer is held in player, and every play or stop first tears
 * down the previous one, clears pending main-thread callbacks and stops speech. Repeats are
 * scheduled on the main looper and checked against player identity, so a replaced player never
 * restarts.
 */
package com.ixririx.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ixririx.app.service.Speaker
import java.io.File

/** 播放告警：有录音用录音，没有用 TTS。 */
class AlertSound(context: Context) {
    private val app = context.applicationContext
    private val voices = VoiceStore(app)
    private val speaker = Speaker(app)

    private var player: MediaPlayer? = null
    private val main = Handler(Looper.getMainLooper())

    /** 触发一次告警提示（录音播放两遍）。 */
    fun playAlert(categoryKey: String?, fallbackSpeech: String) {
        stop()
        val f = voices.resolve(categoryKey)
        // playFile returns false when the file cannot be set up or started, so control falls
        // through to speech.
        if (f != null && playFile(f, times = 2)) return
        speaker.speak(fallbackSpeech)
    }

    /** 播放指定文件，循环 [times] 遍。 */
    fun playFile(f: File, times: Int = 1): Boolean {
        stop()
        val mp = MediaPlayer()
        return try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            mp.setDataSource(f.absolutePath)
            mp.prepare()
            var left = times
            // Counts plays down: with times = 2 the first completion leaves left = 1 and schedules
            // a restart after 700 ms; the second leaves 0 and releases.
            mp.setOnCompletionListener {
                left -= 1
                // The identity check makes completions from a player already replaced by stop or a
                // newer playFile do nothing.
                if (left > 0 && player === mp) {
                    main.postDelayed({
                        if (player === mp) {
                            try { mp.seekTo(0); mp.start() } catch (_: Exception) {}
                        }
                    }, 700)
                } else {
                    if (player === mp) release()
                }
            }
            mp.start()
            // Assigned only after start succeeds, so a failed setup never becomes the current
            // player.
            player = mp
            true
        } catch (e: Exception) {
            Log.w("AlertSound", "play failed", e)
            // mp is not yet the current player here, so it is released directly.
            try { mp.release() } catch (_: Exception) {}
            false
        }
    }

    private fun release() {
        val p = player ?: return
        player = null
        try { p.release() } catch (_: Exception) {}
    }

    fun stop() {
        // Drops pending delayed restarts so a stopped alert cannot resume.
        main.removeCallbacksAndMessages(null)
        player?.let {
            try { if (it.isPlaying) it.stop() } catch (_: Exception) {}
        }
        release()
        speaker.stop()
    }

    fun ttsStatus(): String = speaker.describe()

    fun shutdown() {
        stop()
        speaker.shutdown()
    }
}
