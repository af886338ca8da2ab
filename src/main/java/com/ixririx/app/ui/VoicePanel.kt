/*
 * Builds one card per voice slot inside the given container and keeps each card's status text and
 * buttons in step with whether the store holds a recording for that key. A record click asks for
 * the microphone through the callback, then starts the recorder on the slot's file and marks that
 * key as recording. A second click on the same slot, or the recorder's completion callback, ends
 * it through finish. While recording, a 250 ms ticker on the main looper updates the countdown.
 * The owner calls release when the panel goes away.
 */
package com.ixririx.app.ui

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.ixririx.app.R
import com.ixririx.app.voice.AlertSound
import com.ixririx.app.voice.VoiceRecorder
import com.ixririx.app.voice.VoiceStore

/** 语音设置面板：把几个语音槽位渲染成「录/听/删」行。 */
class VoicePanel(
    private val activity: Activity,
    private val container: LinearLayout,
    slots: List<VoiceStore.Slot>,
    private val requestMic: (afterGranted: () -> Unit) -> Unit,  // 索要/确认麦克风权限
    private val sound: AlertSound
) {
    private val store = VoiceStore(activity)
    private val recorder = VoiceRecorder(activity)
    private val main = Handler(Looper.getMainLooper())
    private val dp = activity.resources.displayMetrics.density

    /**
     * Views for one slot that refresh and the recording code update after the card is built.
     */
    private class Row(val status: TextView, val rec: Button, val play: Button, val del: Button)
    /**
     * Keyed by slot key in insertion order. A repeated key replaces the entry, so only the latest
     * card with that key is updated.
     */
    private val rows = LinkedHashMap<String, Row>()

    /**
     * Only one slot records at a time, and null means idle. tick and finish both return early on
     * null, so a late tick or a second finish does nothing.
     */
    private var recordingKey: String? = null
    private var recordStart = 0L

    /**
     * A single Runnable instance, so removeCallbacks can cancel whichever tick is pending.
     */
    private val ticker = object : Runnable {
        override fun run() { tick() }
    }

    init {
        for (s in slots) addRow(s)
    }

    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    private fun addRow(slot: VoiceStore.Slot) {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_stat)
            val p = (14 * dp).toInt(); setPadding(p, p, p, p)
        }
        box.addView(TextView(activity).apply {
            text = slot.title; textSize = 20f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(color(R.color.text_main))
        })
        box.addView(TextView(activity).apply {
            text = "可以这样说：“${slot.script}”"
            textSize = 16f; setTextColor(color(R.color.text_sub))
            setPadding(0, (4 * dp).toInt(), 0, 0)
        })
        val status = TextView(activity).apply {
            textSize = 17f; setTextColor(color(R.color.text_main))
            setPadding(0, (6 * dp).toInt(), 0, (4 * dp).toInt())
        }
        box.addView(status)

        val rec = mkBtn("录音", R.drawable.btn_primary, R.color.white)
        val play = mkBtn("试听", R.drawable.btn_white, R.color.primary_dark)
        val del = mkBtn("删除", R.drawable.btn_white, R.color.primary_dark)
        val btnRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // The record button gets weight 1.3 against 1 for the others, which gives it about
            // 1.3/3.3 ≈ 39% of the row width. The other two buttons get an 8 dp start margin.
            listOf(rec, play, del).forEachIndexed { i, b ->
                addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                    if (i == 0) 1.3f else 1f).apply { if (i > 0) marginStart = (8 * dp).toInt() })
            }
        }
        box.addView(btnRow)
        container.addView(box, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = (10 * dp).toInt() })

        rows[slot.key] = Row(status, rec, play, del)

        rec.setOnClickListener { onRecClick(slot.key) }
        // Plays only if a file exists. refresh also disables this button when there is none.
        play.setOnClickListener { if (store.has(slot.key)) sound.playFile(store.file(slot.key), 1) }
        del.setOnClickListener {
            AlertDialog.Builder(activity)
                .setMessage("删除这段录音？删除后提醒会改用通用录音或机器语音。")
                .setPositiveButton("删除") { _, _ -> sound.stop(); store.delete(slot.key); refresh(slot.key) }
                .setNegativeButton("取消", null).show()
        }
        refresh(slot.key)
    }

    private fun mkBtn(label: String, bg: Int, fg: Int) = Button(activity).apply {
        text = label; textSize = 19f; setTextColor(color(fg))
        setBackgroundResource(bg); minHeight = (64 * dp).toInt(); isAllCaps = false
        stateListAnimator = null
    }

    private fun onRecClick(key: String) {
        // The stop result goes straight to finish. A completion callback posted later finds
        // recordingKey null and returns.
        if (recordingKey == key) {            // 正在录 → 停止
            finish(recorder.stop())
        } else if (recordingKey != null) {
            Toast.makeText(activity, "请先停止正在录的那一段", Toast.LENGTH_SHORT).show()
        } else {
            requestMic { startRecording(key) }
        }
    }

    private fun startRecording(key: String) {
        sound.stop()
        // Posting the completion to the main handler keeps finish on the main looper with the rest
        // of the state changes.
        val ok = recorder.start(store.file(key)) { saved -> main.post { finish(saved) } }
        // On failure recordingKey stays null, so any slot can try again.
        if (!ok) {
            Toast.makeText(activity, "无法录音：麦克风可能被其他应用占用", Toast.LENGTH_LONG).show()
            return
        }
        recordingKey = key
        recordStart = SystemClock.elapsedRealtime()
        rows[key]?.rec?.text = "停止"
        rows[key]?.rec?.setBackgroundResource(R.drawable.btn_red)
        // The first tick runs at once, then re-posts itself every 250 ms until finish or release
        // removes it.
        tick()
    }

    private fun tick() {
        val key = recordingKey ?: return
        // Whole seconds left, using integer division. For example, if MAX_MS were 8000 with 2600
        // ms elapsed, (8000 − 2600) / 1000 = 5. The value clamps at 0 once past the limit.
        val sec = ((VoiceStore.MAX_MS - (SystemClock.elapsedRealtime() - recordStart)) / 1000).coerceAtLeast(0)
        rows[key]?.status?.apply {
            text = "🔴 正在录音… 还剩 $sec 秒（说完点“停止”）"; setTextColor(color(R.color.red))
        }
        main.postDelayed(ticker, 250)
    }

    private fun finish(saved: Boolean) {
        val key = recordingKey ?: return
        recordingKey = null
        main.removeCallbacks(ticker)
        // Only the background is restored here, because refresh sets the button text.
        rows[key]?.rec?.setBackgroundResource(R.drawable.btn_primary)
        refresh(key)
        Toast.makeText(activity, if (saved) "录好了，点“试听”听一下" else "没录上或太短了，请再录一次",
            Toast.LENGTH_LONG).show()
    }

    private fun refresh(key: String) {
        val r = rows[key] ?: return
        val has = store.has(key)
        // The duration comes from the store, so it reflects the saved file rather than the elapsed
        // timer.
        r.status.text = if (has) "✅ 已录好（约 ${store.durationSec(key)} 秒）" else "还没录（最长 8 秒）"
        r.status.setTextColor(color(if (has) R.color.green else R.color.text_sub))
        r.rec.text = if (has) "重新录" else "录音"
        r.play.isEnabled = has; r.del.isEnabled = has
        r.play.alpha = if (has) 1f else 0.4f; r.del.alpha = if (has) 1f else 0.4f
    }

    /** 没录完要释放麦克风，不能一直占着 */
    fun release() {
        main.removeCallbacks(ticker)
        // Cancels only an active recording. Clearing the key turns any finish that is already
        // posted into a no-op.
        if (recordingKey != null) { recorder.cancel(); recordingKey = null }
        sound.stop()
    }

    companion object {
        /**
         * GONE also removes the view from layout, not just from sight.
         */
        fun setVisible(v: View, visible: Boolean) { v.visibility = if (visible) View.VISIBLE else View.GONE }
    }
}
