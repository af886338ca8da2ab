/*
 * Builds the setup wizard's per-step titles and descriptions, plus the views for the permission
 * step and the phone step, using shared button, label and spacing helpers. Callers pass a vertical
 * LinearLayout, and each builder appends its views to it in display order through addFull. Sizes
 * are given in dp and converted with the screen density. buildPhone hands its two input fields
 * back so the caller can read what was typed later.
 */
package com.ixririx.app.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixririx.app.R

/**
 * 引导各步的标题、说明与内容搭建（权限面板、电话面板）以及通用的按钮 / 文字控件。
 */
object WizardSteps {

    /**
     * Matches header's four numbered cases plus the else branch, which serves step 5.
     */
    const val COUNT = 5

    /** 每一步的标题与说明。 */
    fun header(step: Int): Header = when (step) {
        1 -> Header("打开守护权限", "爸妈守护要“看懂”屏幕上的字，才能发现骗人的页面。\n" +
            "点下面的按钮，在无障碍里找到「爸妈守护」，打开开关。")
        2 -> Header("让守护一直在", "国产手机会自动关掉后台应用。请按下面的步骤，允许“自启动”，" +
            "并把电池设为“不限制”。")
        3 -> Header("填上您的电话", "爸妈点“叫孩子帮忙”或“问问孩子”时，会直接打给您。")
        4 -> Header("录一段您的声音", "遇到骗局时，手机会播放您的声音，比机器声更管用。最长 8 秒。")
        else -> Header("测试一下", "点下面的按钮，看看提醒长什么样，也让爸妈看一看、听一听。")
    }

    data class Header(val title: String, val desc: String)

    // ---------------- 第 1 步：无障碍权限 ----------------

    fun buildPermission(container: LinearLayout, enabled: Boolean, onOpen: () -> Unit) {
        val ctx = container.context

        /**
         * Both the text and the colour depend on enabled, so the status line always reflects the
         * state the caller passes in.
         */
        val status = note(
            ctx,
            if (enabled) "✅ 已经打开了" else "❌ 还没打开",
            26f,
            if (enabled) R.color.green else R.color.red
        )
        status.gravity = Gravity.CENTER
        status.setTypeface(status.typeface, Typeface.BOLD)
        addFull(container, status)

        /**
         * onOpen runs in both states; only the button label changes.
         */
        val btn = bigButton(ctx, if (enabled) "已打开，再看看" else "去打开")
        btn.setOnClickListener { onOpen() }
        addFull(container, btn)

        addFull(
            container,
            note(
                ctx,
                "找不到？可能在“已下载的应用”“已安装的服务”或“更多服务”里。\n" +
                    "开关是灰色？到 设置 → 应用 → 爸妈守护 → 右上角“⋮” → 「允许受限制的设置」。",
                16f
            )
        )
    }

    // ---------------- 第 3 步：输入称呼 + 电话 ----------------

    /** 返回 (称呼输入框, 电话输入框)。 */
    fun buildPhone(
        container: LinearLayout,
        name: String,
        phone: String
    ): Pair<EditText, EditText> {
        val ctx = container.context

        addFull(container, note(ctx, "爸妈怎么称呼您（如：儿子、闺女）", 18f))
        val nameField = buildPhoneField(ctx, "例如：儿子", name, InputType.TYPE_CLASS_TEXT)
        addFull(container, nameField, topDp = 4)

        addFull(container, note(ctx, "您的手机号", 18f))
        val phoneField = buildPhoneField(ctx, "例如：13800000000", phone, InputType.TYPE_CLASS_PHONE)
        addFull(container, phoneField, topDp = 4)
        // The container only displays the fields, so the caller must keep this pair to read the
        // current name and number.
        return nameField to phoneField
    }

    private fun buildPhoneField(ctx: Context, hint: String, value: String, type: Int): EditText =
        EditText(ctx).apply {
            this.hint = hint
            setText(value)
            textSize = 24f
            inputType = type
            minHeight = dp(ctx, 64)
            // Autofill is turned off for these fields; the call exists only from API 26, hence the
            // version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO)
            }
        }

    // ---------------- 通用：按钮 / 容器 / 文字 ----------------

    fun bigButton(ctx: Context, label: String, bg: Int = R.drawable.btn_primary, fg: Int = R.color.white) =
        Button(ctx).apply {
            text = label
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, fg))
            setBackgroundResource(bg)
            minHeight = dp(ctx, 72)
            // Keeps the label exactly as passed instead of upper-casing it.
            isAllCaps = false
            // Removes the pressed-state elevation animation that the default button style applies.
            stateListAnimator = null
        }

    /**
     * Each child fills the width and wraps its height. All spacing between children comes from
     * this top margin, which defaults to 14dp.
     */
    fun addFull(container: LinearLayout, v: View, topDp: Int = 14) {
        container.addView(
            v,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(container.context, topDp) }
        )
    }

    fun note(ctx: Context, text: String, sizeSp: Float = 17f, color: Int = R.color.text_sub) =
        TextView(ctx).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(ContextCompat.getColor(ctx, color))
            setLineSpacing(0f, 1.15f)
        }

    /**
     * Truncates toward zero; for example, 14dp at density 1.5 gives 21 px, and 64dp at density
     * 2.75 gives 176 px.
     */
    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
}
