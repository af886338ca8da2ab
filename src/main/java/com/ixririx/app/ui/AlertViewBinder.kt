/*
 * Builds one alert screen from the overlay_alert layout for a given AlertRecord and wires its four
 * buttons to a Callbacks object. Wording and icon come from AlertCopy.of, and colors come from the
 * level: HIGH uses red, anything else uses amber or yellow. The binder keeps no state, and the
 * caller decides what each button does and where the returned view goes. sampleRecord provides a
 * fixed record for test previews.
 */
package com.ixririx.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixririx.app.R
import com.ixririx.app.data.AlertRecord
import com.ixririx.app.rules.RiskCategory
import com.ixririx.app.rules.RiskLevel

/**
 * 拦截提醒视图的绑定：由 overlay_alert 布局生成，按风险级别配色，
 * 图标按种类换，图标底色（GradientDrawable）按级别染色。
 */
object AlertViewBinder {

    /**
     * One method per button on the screen: exit, ask family, OK, and silence this app.
     */
    interface Callbacks {
        fun onExit()
        fun onAsk()
        fun onOk()
        fun onSilenceApp()
    }

    fun build(context: Context, record: AlertRecord, familyLabel: String, isTest: Boolean,
              cb: Callbacks): View {
        // Inflated with no parent and not attached, so the caller must add it, for example via
        // setContentView.
        val v = LayoutInflater.from(context).inflate(R.layout.overlay_alert, null, false)
        val high = record.level == RiskLevel.HIGH
        val copy = AlertCopy.of(record.categoryKey, record.level, record.explanation)
        // Used for the headline only. The icon background uses yellow rather than amber_dark for
        // non-HIGH levels.
        val colorRes = if (high) R.color.red else R.color.amber_dark

        v.setBackgroundColor(ContextCompat.getColor(context, if (high) R.color.alert_bg_high else R.color.alert_bg_medium))

        val icon = v.findViewById<ImageView>(R.id.alert_icon)
        icon.setImageResource(copy.icon)
        (icon.background.mutate() as? GradientDrawable)
            ?.setColor(ContextCompat.getColor(context, if (high) R.color.red else R.color.yellow))

        val headline = v.findViewById<TextView>(R.id.alert_headline)
        headline.text = copy.headline
        headline.setTextColor(ContextCompat.getColor(context, colorRes))
        v.findViewById<TextView>(R.id.alert_line).text = copy.line
        // GONE rather than INVISIBLE, so the tag takes no space on real alerts.
        v.findViewById<TextView>(R.id.alert_test_tag).visibility = if (isTest) View.VISIBLE else View.GONE

        v.findViewById<Button>(R.id.btn_exit).apply {
            setBackgroundResource(if (high) R.drawable.btn_big_red else R.drawable.btn_big_orange)
            setOnClickListener { cb.onExit() }
        }
        v.findViewById<Button>(R.id.btn_ask).apply {
            // The button text follows the family label, e.g. "孩子" gives "问问孩子".
            text = "问问$familyLabel"
            setOnClickListener { cb.onAsk() }
        }
        v.findViewById<TextView>(R.id.btn_ok).setOnClickListener { cb.onOk() }
        v.findViewById<TextView>(R.id.btn_silence_app).setOnClickListener { cb.onSilenceApp() }
        return v
    }

    /** 测试提醒用的样例记录（高风险的中奖骗局）。 */
    fun sampleRecord(): AlertRecord = AlertRecord(
        time = System.currentTimeMillis(),
        packageName = "demo",
        appName = "演示页面",
        level = RiskLevel.HIGH,
        categoryKey = "FAKE_PRIZE",
        categoryTitle = RiskCategory.FAKE_PRIZE.title,
        explanation = "这个页面说你中奖了、能领钱，还用倒计时催你，这是常见的骗人套路。",
        advice = "天上不会掉馅饼，不要点击领取，也不要填写银行卡和验证码。"
    )
}
