/*
 * Builds the alert settings UI in code. It provides a generic segmented button row, and uses it
 * for the cap selector and for each app card's mode selector. Each bind function first clears its
 * container, so repeated calls from a re-render replace the old views rather than adding to them.
 * Clicks do not change any highlight here; they only report the chosen value through a callback,
 * and the caller has to bind again to show the new state.
 */
package com.ixririx.app.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ixririx.app.R
import com.ixririx.app.policy.AlertPolicy
import com.ixririx.app.policy.AppMode
import com.ixririx.app.policy.AppSummary

/**
 * “其他App提醒管理”控件装配层。
 * 做 Kotlin 类型安全的分段按钮、App列表卡片。
 */
object AppAlertsBinder {

    /**
     * Truncates the scaled value, so 56 at density 2.75 gives 154 px.
     */
    private fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    private fun Context.color(id: Int) = ContextCompat.getColor(this, id)

    /** 通用分段按钮组(点击即生效、重绘高亮)。 */
    fun <T> segmented(
        container: LinearLayout,
        options: List<Pair<String, T>>,
        selected: T,
        textSp: Float,
        onPick: (T) -> Unit
    ) {
        val ctx = container.context
        // Clearing first is what lets the caller redraw by simply binding again.
        container.removeAllViews()
        options.forEachIndexed { i, (label, value) ->
            val on = value == selected
            val b = Button(ctx).apply {
                text = label; textSize = textSp; isAllCaps = false
                // Removing the state list animator drops the default elevation change on press, so
                // the flat drawables keep their look.
                stateListAnimator = null
                minHeight = ctx.dp(56); minimumHeight = ctx.dp(56)
                // Zero minimum widths let the weights alone share out the row, even when there are
                // many options.
                minWidth = 0; minimumWidth = 0
                setPadding(ctx.dp(4), 0, ctx.dp(4), 0)
                setBackgroundResource(if (on) R.drawable.btn_primary else R.drawable.btn_white)
                setTextColor(ctx.color(if (on) R.color.white else R.color.primary_dark))
                if (on) setTypeface(typeface, Typeface.BOLD)
                setOnClickListener { onPick(value) }
            }
            // Zero width with weight 1 splits the row evenly. With three options, each button gets
            // a third of what is left after two 6dp gaps.
            val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            if (i > 0) lp.marginStart = ctx.dp(6)
            container.addView(b, lp)
        }
    }

    /** 今日最高「弹出」次数选择 + 说明。 */
    fun bindCap(container: LinearLayout, note: TextView, cap: Int, onPick: (Int) -> Unit) {
        // Each cap value is paired with its label, and the button whose value equals the current
        // cap is highlighted.
        val opts = AlertPolicy.CAP_OPTIONS.map { AlertPolicy.capLabel(it) to it }
        segmented(container, opts, cap, 19f, onPick)
        // Only the UNLIMITED sentinel gets the no-limit text; every other cap is quoted in the
        // explanation.
        note.text = if (cap == AlertPolicy.UNLIMITED)
            "不限次数：每次发现风险都会弹出（同一App同一风险3分钟内只弹一次）。"
        else
            "同一个App今天弹满 $cap 次后，后面发现的只记录、不再弹出（显示“已静默”）。每天0点重新计数。"
    }

    fun bindSilenced(tv: TextView, silenced: List<AppSummary>) {
        // Labels are joined with the Chinese enumeration comma, and a note on the midnight reset
        // is appended only when the list is not empty.
        tv.text = if (silenced.isEmpty()) "今天没有静默的App。"
        else silenced.joinToString("、") { it.label } + "\n（明天0点自动恢复正常提醒）"
    }

    /** App列表:每个卡 [图标+名字+今日统计] + [分段:正常|只记录|今天静默] + 说明。 */
    fun bindApps(
        container: LinearLayout,
        empty: TextView,
        apps: List<AppSummary>,
        icon: (String) -> Drawable?,
        onMode: (String, AppMode) -> Unit
    ) {
        val ctx = container.context
        container.removeAllViews()
        // The empty message shows only when there are no apps; otherwise the cleared list is
        // refilled below.
        empty.visibility = if (apps.isEmpty()) View.VISIBLE else View.GONE

        for (a in apps) {
            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_stat)
                setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
            }
            // 头行:图标 + 名字/统计
            val head = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            head.addView(ImageView(ctx).apply {
                // Falls back to the shield drawable when the icon lookup returns null.
                setImageDrawable(icon(a.packageName)
                    ?: ContextCompat.getDrawable(ctx, R.drawable.ic_shield))
                contentDescription = null
            }, LinearLayout.LayoutParams(ctx.dp(44), ctx.dp(44)))
            head.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ctx.dp(12), 0, 0, 0)
                addView(TextView(ctx).apply {
                    text = a.label; textSize = 19f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ctx.color(R.color.text_main))
                })
                addView(TextView(ctx).apply {
                    text = "今天发现 ${a.todayCount} 次（弹出 ${a.todayPopups} 次）· 累计 ${a.totalCount} 次"
                    textSize = 15f; setTextColor(ctx.color(R.color.text_sub))
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            box.addView(head)

            // 分段
            val seg = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // One button per AppMode entry, in declaration order. The package name is captured, so
            // onMode knows which app the pick is for.
            val modeOpts = AppMode.entries.map { it.label to it }
            segmented(seg, modeOpts, a.mode, 16f) { onMode(a.packageName, it) }
            box.addView(seg, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = ctx.dp(10) })

            // 说明
            val note: String? = when (a.mode) {
                AppMode.NORMAL -> null
                AppMode.RECORD_ONLY -> "只记录不弹：这个App的提醒不再弹出，但转账、假客服这类高风险仍会弹出。"
                AppMode.SILENT_TODAY -> "今天静默：明天0点自动恢复“正常提醒”。转账、假客服这类高风险仍会弹出。"
            }
            if (note != null) box.addView(TextView(ctx).apply {
                text = note; textSize = 14f; setTextColor(ctx.color(R.color.amber_dark))
                setPadding(0, ctx.dp(8), 0, 0)
            })

            // Each card gets a 10dp top margin, which spaces the cards apart in the vertical list.
            container.addView(box, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = ctx.dp(10) })
        }
    }
}
