/*
 * Records microphone audio as AAC in an MPEG-4 container. It writes to a ".tmp" sibling of the
 * target and renames it over the target only when stop judges the take valid. start, stop and
 * cancel share rec, tmp, target and startedAt, and start calls cancel first so only one recording
 * runs. When MediaRecorder reports the VoiceStore.MAX_MS limit, the info listener sets
 * autoStopped, calls stop and passes its result to the callback. cancel discards the temp file and
 * leaves any existing target untouched.
 */
package com.ixririx.app.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File

/**
 * 录音封装（MediaRecorder，AAC/m4a，约 64kbps）。
 * 严格限时 8 秒；不足 700 毫秒的录音不保存。
 */
class VoiceRecorder(private val context: Context) {

    private var rec: MediaRecorder? = null
    private var target: File? = null
    private var tmp: File? = null
    private var startedAt = 0L
    @Volatile private var autoStopped = false

    fun isRecording() = rec != null

    fun start(target: File, onAutoStop: (saved: Boolean) -> Unit): Boolean {
        cancel()
        // For a target "general.m4a" this writes "general.m4a.tmp" in the same folder, so the
        // rename stays within one directory.
        val t = File(target.parentFile, target.name + ".tmp")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(64_000)
            r.setMaxDuration(VoiceStore.MAX_MS)
            r.setOutputFile(t.absolutePath)
            r.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    autoStopped = true
                    onAutoStop(stop())
                }
            }
            r.prepare()
            r.start()
            rec = r
            tmp = t
            this.target = target
            // Reset on each start so an earlier auto stop cannot excuse a failing stop in a later
            // recording.
            autoStopped = false
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            Log.w("VoiceRecorder", "start failed", e)
            try { r.release() } catch (_: Exception) {}
            t.delete()
            false
        }
    }

    /** 结束录制；保存成功返回 true（到达时限时收尾也算保存成功）。 */
    fun stop(): Boolean {
        val r = rec ?: return false
        rec = null
        val stopped = try {
            r.stop()
            true
        } catch (e: Exception) {
            // A throwing stop counts as saved only when the recording ended at the time limit.
            autoStopped // 达到时限的收尾，文件是好的
        }
        try { r.release() } catch (_: Exception) {}
        val t = tmp ?: return false
        val dst = target ?: return false
        // Short takes are discarded: started at 10000 ms and stopped at 10500 ms gives 500 ms,
        // below 700, so ok is false.
        val long = SystemClock.elapsedRealtime() - startedAt >= 700
        val ok = if (stopped && long && t.length() > 0) {
            dst.delete()
            t.renameTo(dst)
        } else {
            false
        }
        // After a successful rename the temp file no longer exists; otherwise this removes the
        // leftover.
        t.delete()
        return ok
    }

    fun cancel() {
        val r = rec ?: return
        rec = null
        try { r.stop() } catch (_: Exception) {}
        try { r.release() } catch (_: Exception) {}
        tmp?.delete()
    }
}
