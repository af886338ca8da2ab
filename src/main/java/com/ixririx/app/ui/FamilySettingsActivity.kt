/*
 * Builds the family settings screen, where the controls are set up once in onCreate and all status
 * text is read again in refresh on every resume. Most controls write straight to AppStore, and the
 * PIN dialog calls refresh back so the labels match what was stored. refresh gathers the
 * accessibility guard state, today's counts, recent alerts, per-app policy, speech status, battery
 * exemption and PIN state, then rebuilds the recent-alert rows through renderRecent. Voice panels
 * are released on pause, while the sound player and any test dialog are closed only on destroy.
 */
package com.ixririx.app.ui

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.ixririx.app.R
import com.ixririx.app.data.AlertRecord
import com.ixririx.app.data.AppStore
import com.ixririx.app.policy.AlertPolicy
import com.ixririx.app.policy.PrefsKeyValueStore
import com.ixririx.app.rules.RiskLevel
import com.ixririx.app.service.GuardAccessibilityService
import com.ixririx.app.voice.AlertSound
import com.ixririx.app.voice.VoiceStore

/**
 * 子女设置页：无障碍状态、今日统计、最近提醒、测试提醒、播报开关、密码保护、声音。
 */
class FamilySettingsActivity : BaseActivity() {

    /**
     * Both are created in onCreate, so every listener and refresh that touches them relies on
     * onCreate having run first.
     */
    private lateinit var store: AppStore
    private lateinit var sound: AlertSound
    /**
     * Holds the two voice panels added in onCreate so onPause can release each one.
     */
    private val panels = mutableListOf<VoicePanel>()
    /**
     * Keeps only the last dialog returned by runTest, so onDestroy can dismiss it; a second test
     * press replaces the reference.
     */
    private var testDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)
        store = AppStore(this)
        sound = AlertSound(this)

        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_open_a11y).setOnClickListener {
            GuardStatus.openAccessibilitySettings(this)
        }
        findViewById<Button>(R.id.btn_test).setOnClickListener {
            testDialog = AlertPresenter.runTest(this, store, sound)
        }
        findViewById<Button>(R.id.btn_wizard).setOnClickListener {
            startActivity(Intent(this, SetupWizardActivity::class.java))
        }

        // 播报开关
        findViewById<SwitchCompat>(R.id.switch_voice).let {
            it.isChecked = store.voiceEnabled
            // Each toggle is written to the store at once, with no separate save step.
            it.setOnCheckedChangeListener { _, on -> store.voiceEnabled = on }
        }

        // 家庭信息
        val nameBox = findViewById<EditText>(R.id.edit_family_name)
        val phoneBox = findViewById<EditText>(R.id.edit_family_phone)
        nameBox.setText(store.familyName)
        phoneBox.setText(store.familyPhone)
        // Name and phone are stored only when Save is pressed, and empty text is stored as is;
        // edits made before leaving without saving are not kept.
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            store.familyName = nameBox.text.toString()
            store.familyPhone = phoneBox.text.toString()
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
        }

        // 声音：主要录音（总在）+ 分类录音（折叠）
        val general = findViewById<LinearLayout>(R.id.voice_general)
        // The general slot gets its own always-visible panel, and all category slots share one
        // panel in the collapsible container; both get requestMic and the shared sound.
        panels.add(VoicePanel(this, general, listOf(VoiceStore.GENERAL_SLOT), ::requestMic, sound))
        val categories = findViewById<LinearLayout>(R.id.voice_categories)
        panels.add(VoicePanel(this, categories, VoiceStore.CATEGORY_SLOTS, ::requestMic, sound))
        findViewById<Button>(R.id.btn_more_voices).setOnClickListener { btn ->
            val show = categories.visibility != View.VISIBLE
            categories.visibility = if (show) View.VISIBLE else View.GONE
            (btn as Button).text = if (show) "收起分类录音 ▴" else "为不同骗局分别录音（可选）▾"
        }

        // 后台保活指引
        findViewById<TextView>(R.id.rom_guide).text = RomGuide.guideText()
        findViewById<Button>(R.id.btn_autostart).setOnClickListener { RomGuide.openAutostart(this) }
        findViewById<Button>(R.id.btn_battery).setOnClickListener { RomGuide.openBattery(this) }

        findViewById<Button>(R.id.btn_pin).setOnClickListener { onPinClick() }
        findViewById<Button>(R.id.btn_app_alerts).setOnClickListener {
            startActivity(Intent(this, AppAlertsActivity::class.java))
        }

        findViewById<TextView>(R.id.version_text).text =
            "版本 0.3 · ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"
    }

    override fun onResume() {
        super.onResume()
        // Running refresh on each resume means changes made in system settings, such as enabling
        // accessibility or the battery exemption, appear when the user returns.
        refresh()
    }

    override fun onPause() {
        panels.forEach { it.release() }
        super.onPause()
    }

    override fun onDestroy() {
        testDialog?.dismiss()
        // The player is shut down only here, so it stays usable across pause and resume.
        sound.shutdown()
        super.onDestroy()
    }

    private fun onPinClick() {
        // An empty pin means none is set, so the press resets pinAsked and opens the set dialog;
        // otherwise the press clears the pin at once, with no confirmation.
        if (store.pin.isEmpty()) {
            store.pinAsked = false
            PinGate.askSet(this, store) { refresh() }
        } else {
            store.pin = ""
            Toast.makeText(this, "密码已清除", Toast.LENGTH_SHORT).show()
            refresh()
        }
    }

    private fun refresh() {
        // 无障碍状态
        val on = GuardStatus.isEnabled(this)
        val running = GuardStatus.isRunning()
        val title = findViewById<TextView>(R.id.status_title)
        val desc = findViewById<TextView>(R.id.status_desc)
        val btn = findViewById<Button>(R.id.btn_open_a11y)
        val restricted = findViewById<TextView>(R.id.restricted_hint)
        // Only isEnabled picks the branch; running changes just the description, so the title
        // stays green even when the service is not running.
        when {
            on -> {
                title.text = "✅ 守护已开启"
                title.setTextColor(ContextCompat.getColor(this, R.color.green))
                desc.text = if (running) {
                    "正在帮爸妈看着屏幕。遇到骗人的页面，会弹出大图提醒并播放声音。"
                } else {
                    "无障碍已打开，但服务没运行起来。可以关掉再打开一次，或重启手机。"
                }
                btn.text = "查看无障碍设置"
                restricted.visibility = View.GONE
            }
            else -> {
                title.text = "❌ 守护未开启"
                title.setTextColor(ContextCompat.getColor(this, R.color.red))
                desc.text = "点下面的按钮 → 找到「爸妈守护」（可能在“已下载的应用”或“更多服务”里）→ 打开开关 → 点“允许”。"
                btn.text = "去开启守护（无障碍）"
                restricted.visibility = View.VISIBLE
                restricted.text = "开关是灰色、点不动：先到 设置 → 应用 → 爸妈守护，点右上角“⋮”，选「允许受限制的设置」，再来开启。"
            }
        }

        // 统计
        val stats = store.todayStats()
        findViewById<TextView>(R.id.stat_normal).text = stats.first.toString()
        findViewById<TextView>(R.id.stat_suspicious).text = stats.second.toString()
        findViewById<TextView>(R.id.stat_high).text = stats.third.toString()

        // 最近提醒
        renderRecent(store.records().take(10))

        // 按App控制：上限说明 + 今天被静默的App
        val policy = PrefsKeyValueStore.policy(this)
        // Which apps count as silenced today is decided against the current clock time.
        val silenced = policy.silencedToday(System.currentTimeMillis())
        val note = StringBuilder("每个App每天最多弹：${AlertPolicy.capLabel(policy.cap)}")
        if (silenced.isNotEmpty()) {
            note.append("\n今天静默：").append(silenced.joinToString("、") { it.label })
        } else {
            note.append("\n今天没有静默的App")
        }
        findViewById<TextView>(R.id.app_alerts_summary).text = note.toString()

        // 声音状态（优先读服务里真正在用的播放器的真实状态）
        val ttsText = GuardAccessibilityService.instance?.speakerStatus() ?: sound.ttsStatus()
        findViewById<TextView>(R.id.tts_status).text = ttsText + "\n有您的录音时，优先播放录音。"

        // 电池白名单状态
        findViewById<Button>(R.id.btn_battery).text =
            if (RomGuide.isIgnoringBattery(this)) "电池已设为不限制 ✓" else "设置电池不限制"

        // 密码状态
        findViewById<TextView>(R.id.pin_status).text =
            if (store.pin.isEmpty()) "未设置。设置后，进入子女设置需要输入 4 位密码。" else "已设置 4 位密码。"
        val pinBtn = findViewById<Button>(R.id.btn_pin)
        // The button label follows the same empty-pin test as onPinClick, so it matches what a
        // press will do.
        pinBtn.text = if (store.pin.isEmpty()) "设置密码" else "清除密码"
    }

    private fun renderRecent(records: List<AlertRecord>) {
        val box = findViewById<LinearLayout>(R.id.recent_list)
        // refresh calls this on every resume, so old rows are removed first; without this the list
        // would grow with duplicates.
        box.removeAllViews()
        findViewById<TextView>(R.id.recent_empty).visibility =
            if (records.isEmpty()) View.VISIBLE else View.GONE

        // Sizes are given in dp and scaled to pixels, for example density 3.0 gives pad 36 px, a
        // bar 18 px wide and a gap of 18 px between rows.
        val d = resources.displayMetrics.density
        val pad = (12 * d).toInt()
        for (r in records) {
            // MEDIUM and LOW share the yellow bar, HIGH is red and NONE is green.
            val barColor = when (r.level) {
                RiskLevel.HIGH -> R.color.red
                RiskLevel.MEDIUM, RiskLevel.LOW -> R.color.yellow
                RiskLevel.NONE -> R.color.green
            }
            val row = TextView(this).apply {
                // The silenced note is added only when the record's silenced text is not empty.
                val muted = if (r.silenced.isNotEmpty()) "（已静默：${r.silenced}）" else ""
                text = "【${r.level.label}】${r.categoryTitle}$muted\n" +
                    "${AppStore.formatTime(r.time)} · ${r.appName}\n${r.explanation}"
                textSize = 17f
                setTextColor(ContextCompat.getColor(this@FamilySettingsActivity, R.color.text_main))
                setPadding(pad, pad, pad, pad)
                setBackgroundResource(R.drawable.bg_stat)
                // Tapping a row shares a text summary of that record.
                setOnClickListener { FamilyHelp.share(this@FamilySettingsActivity, FamilyHelp.summary(r)) }
            }
            val bar = View(this).apply {
                setBackgroundColor(ContextCompat.getColor(this@FamilySettingsActivity, barColor))
            }
            val wrap = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // The bar has a fixed width and the row's height, and the text gets width 0 with
                // weight 1, so it fills the rest of the line.
                addView(bar, LinearLayout.LayoutParams((6 * d).toInt(), LinearLayout.LayoutParams.MATCH_PARENT))
                addView(row, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Each row is spaced from the one above by half the padding.
            lp.topMargin = pad / 2
            box.addView(wrap, lp)
        }
    }
}
