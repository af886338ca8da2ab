/*
 * Wraps Android TextToSpeech so that callers only ever call speak. The constructor starts the
 * engine with this object as its listener. onInit then picks a Chinese locale and moves state out
 * of INITIALIZING into READY, NO_CHINESE or FAILED. speak branches on that state. stop and
 * shutdown pass straight through to the engine, and describe turns the state into a user-facing
 * line.
 */
package com.ixririx.app.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * 文字转语音播报器。
 *
 * 调用方不需要写特判，一律调用 [speak]：
 *  - 已就绪：播报
 *  - 初始化中：暂存 [pending]，初始化完成自动补播
 *  - 没中文语音包 / 不支持：静默忽略
 *
 * 本类自己不播放任何固定语音文件。
 */
class Speaker(context: Context) : TextToSpeech.OnInitListener {

    companion object {
        private const val TAG = "Speaker"
    }

    enum class State { INITIALIZING, READY, NO_CHINESE, FAILED }

    /**
     * Volatile so that a state written in onInit is visible to whichever thread later calls speak
     * or describe.
     */
    @Volatile
    var state: State = State.INITIALIZING
        private set

    /**
     * state is declared above this field, so it is already initialized when the catch sets FAILED.
     * If construction throws, tts stays null and every later safe call on it does nothing.
     */
    private val tts: TextToSpeech? = try {
        TextToSpeech(context.applicationContext, this)
    } catch (e: Exception) {
        Log.w(TAG, "TTS init failed", e)
        state = State.FAILED
        null
    }
    /**
     * Holds only the latest text requested during INITIALIZING, because each new speak overwrites
     * it.
     */
    private var pending: String? = null

    override fun onInit(status: Int) {
        val engine = tts ?: run {
            // 极端情况：onInit 先于变量赋值回调。错误码仍记失败，成功码稍后在主线程重新处理
            if (status != TextToSpeech.SUCCESS) state = State.FAILED
            else Handler(Looper.getMainLooper()).post {
                if (state == State.INITIALIZING && tts != null) onInit(status)
            }
            return
        }
        if (status != TextToSpeech.SUCCESS) {
            state = State.FAILED
            return
        }
        // 依次尝试几种中文 locale，第一个可用的即生效。全程 try——任何机型都不能崩
        val candidates = listOf(Locale.SIMPLIFIED_CHINESE, Locale.CHINA, Locale.CHINESE)
        var ok = false
        for (loc in candidates) {
            // An exception from setLanguage is treated as unsupported, so the loop simply moves on
            // to the next locale.
            val r = try { engine.setLanguage(loc) } catch (e: Exception) { TextToSpeech.LANG_NOT_SUPPORTED }
            // Any other result, such as an available language or country, counts as usable.
            if (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED) {
                ok = true
                break
            }
        }
        // state must become READY before pending is replayed, because speak plays text only in
        // READY. In INITIALIZING it would just store the text again, and the next line would clear
        // it.
        state = if (ok) State.READY else State.NO_CHINESE
        if (ok) {
            engine.setSpeechRate(0.9f)
            pending?.let { speak(it) }
        }
        // pending is cleared on both outcomes, so text queued during init is dropped when no
        // Chinese voice is found.
        pending = null
    }

    fun speak(text: String) {
        when (state) {
            State.READY -> try {
                // QUEUE_FLUSH cuts off whatever is still being spoken, so a newer alert replaces
                // the older one.
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ixririx")
            } catch (e: Exception) {
                Log.w(TAG, "speak failed", e)
            }
            State.INITIALIZING -> pending = text
            else -> { /* 无可用语音：不播报 */ }
        }
    }

    fun stop() {
        try { tts?.stop() } catch (_: Exception) {}
    }

    fun shutdown() {
        try { tts?.shutdown() } catch (_: Exception) {}
    }

    /** 一句话说清现状（给用户看的）。 */
    fun describe(): String = when (state) {
        State.READY -> "语音：可用"
        State.INITIALIZING -> "语音：正在准备…"
        State.NO_CHINESE -> "语音：本机没有中文语音包，只显示文字提醒（可在系统设置-文字转语音里安装）"
        State.FAILED -> "语音：本机不支持语音播报，只显示文字提醒"
    }
}
