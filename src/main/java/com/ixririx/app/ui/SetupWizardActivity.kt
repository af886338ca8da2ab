/*
 * Walks the user through a fixed sequence of setup steps, redrawing one shared body container for
 * the current step after clearing the previous step's views. Navigation goes through go(), which
 * saves the typed name and phone, releases any voice panel, clamps the step and re-renders.
 * onPause performs the same save and release, and done() saves before marking the wizard complete
 * and finishing. The step index survives recreation through the saved-instance bundle, and
 * render() runs on every resume rather than in onCreate.
 */
package com.ixririx.app.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ixririx.app.R
import com.ixririx.app.data.AppStore
import com.ixririx.app.voice.AlertSound
import com.ixririx.app.voice.VoiceStore

/**
 * 首次安装进来的五步引导。
 * 亲子电话的 EditText 在 onPause 和切步时回写。
 */
class SetupWizardActivity : BaseActivity() {

    private lateinit var store: AppStore
    private lateinit var sound: AlertSound
    /**
     * One-based index of the shown step, kept within 1..WizardSteps.COUNT by go().
     */
    private var step = 1
    private var panel: VoicePanel? = null
    /**
     * Name and phone inputs; they are non-null only while step 3 is shown, and savePhone() reads
     * them.
     */
    private var fields: Pair<EditText, EditText>? = null
    private var testDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard)
        store = AppStore(this)
        sound = AlertSound(this)
        // Without a saved bundle, as on first launch, the wizard starts at step 1.
        step = savedInstanceState?.getInt("step") ?: 1

        findViewById<View>(R.id.wiz_skip).setOnClickListener { done() }
        findViewById<Button>(R.id.wiz_prev).setOnClickListener { go(step - 1) }
        findViewById<Button>(R.id.wiz_next).setOnClickListener {
            // On the last step the same button finishes instead of advancing.
            if (step >= WizardSteps.COUNT) done() else go(step + 1)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("step", step)
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    override fun onPause() {
        // Saving before release keeps typed text when the user leaves the app mid-step.
        savePhone()
        panel?.release()
        super.onPause()
    }

    override fun onDestroy() {
        testDialog?.dismiss()
        sound.shutdown()
        super.onDestroy()
    }

    private fun go(s: Int) {
        savePhone()
        panel?.release()
        // Clamping keeps the index in range, for example go(0) gives 1 and go(COUNT + 1) gives
        // COUNT.
        step = s.coerceIn(1, WizardSteps.COUNT)
        render()
    }

    private fun savePhone() {
        // This does nothing when the current step has no phone fields, so stored values are not
        // overwritten with blanks.
        fields?.let { (n, p) ->
            store.familyName = n.text.toString()
            store.familyPhone = p.text.toString()
        }
    }

    private fun done() {
        savePhone()
        // Skip also reaches here, so skipping counts as finishing the wizard.
        store.wizardDone = true
        finish()
    }

    private fun render() {
        val h = WizardSteps.header(step)
        findViewById<TextView>(R.id.wiz_progress).text = "子女设置向导 · 第 $step 步 / 共 ${WizardSteps.COUNT} 步"
        findViewById<TextView>(R.id.wiz_number).text = step.toString()
        findViewById<TextView>(R.id.wiz_title).text = h.title
        findViewById<TextView>(R.id.wiz_desc).text = h.desc

        renderDots(findViewById(R.id.wiz_dots), step)

        findViewById<Button>(R.id.wiz_prev).visibility = if (step == 1) View.INVISIBLE else View.VISIBLE
        findViewById<Button>(R.id.wiz_next).text = if (step == WizardSteps.COUNT) "完成" else "下一步"

        val body = findViewById<LinearLayout>(R.id.wiz_body)
        body.removeAllViews()
        // These are reset together with the views, so savePhone and release never act on a
        // previous step's views.
        panel = null
        fields = null
        when (step) {
            1 -> {
                // Status is read on each render, and onResume renders, so returning from
                // accessibility settings shows the current state.
                val enabled = GuardStatus.isEnabled(this)
                WizardSteps.buildPermission(body, enabled) { GuardStatus.openAccessibilitySettings(this) }
            }
            2 -> {
                WizardSteps.addFull(body, WizardSteps.note(this, RomGuide.guideText(), 17f))
                WizardSteps.addFull(
                    body,
                    WizardSteps.bigButton(this, "打开自启动/后台设置")
                        .apply { setOnClickListener { RomGuide.openAutostart(this@SetupWizardActivity) } },
                )
                WizardSteps.addFull(
                    body,
                    WizardSteps.bigButton(
                        this,
                        if (RomGuide.isIgnoringBattery(this)) "电池已不限制 ✓" else "设置电池不限制",
                        R.drawable.btn_white,
                        R.color.primary_dark,
                    ).apply { setOnClickListener { RomGuide.openBattery(this@SetupWizardActivity) } },
                )
            }
            3 -> {
                // The inputs are prefilled from the store, so returning to step 3 shows earlier
                // input.
                fields = WizardSteps.buildPhone(body, store.familyName, store.familyPhone)
            }
            4 -> {
                panel = VoicePanel(
                    this, body,
                    slots = listOf(VoiceStore.GENERAL_SLOT),
                    requestMic = ::requestMic,
                    sound = sound,
                )
                WizardSteps.addFull(
                    body,
                    WizardSteps.note(
                        this,
                        "也可以以后在“子女设置”里为不同骗局分别录音。不录也没关系，会用机器语音。",
                        16f,
                    ),
                )
            }
            else -> {
                WizardSteps.addFull(
                    body,
                    WizardSteps.bigButton(this, "测试一下", R.drawable.btn_green).apply {
                        // The dialog is kept so onDestroy can dismiss it if it is still open.
                        setOnClickListener { testDialog = AlertPresenter.runTest(this@SetupWizardActivity, store, sound) }
                    },
                )
                WizardSteps.addFull(
                    body,
                    WizardSteps.note(
                        this,
                        "以后想改设置：在爸妈首页长按盾牌 3 秒，或点最下面浅色的“子女设置”。",
                        17f,
                    ),
                )
            }
        }
    }

    companion object {
        /** 五个小圆点，当前及以前用主色、之后用灰。 */
        fun renderDots(dots: LinearLayout, step: Int) {
            val ctx = dots.context
            dots.removeAllViews()
            // Density converts dp to pixels: dots are 12dp with 6dp side margins, so at density
            // 2.0 a dot is 24px.
            val d = ctx.resources.displayMetrics.density
            for (i in 1..WizardSteps.COUNT) {
                val v = View(ctx)
                v.setBackgroundResource(R.drawable.bg_step_circle)
                // mutate() gives each dot its own drawable state, so tinting one dot does not tint
                // the others sharing the resource.
                v.background.mutate().setTint(
                    ContextCompat.getColor(ctx, if (i <= step) R.color.primary else R.color.gray_btn)
                )
                val lp = LinearLayout.LayoutParams((12 * d).toInt(), (12 * d).toInt())
                lp.marginStart = (6 * d).toInt()
                lp.marginEnd = (6 * d).toInt()
                dots.addView(v, lp)
            }
        }
    }
}
