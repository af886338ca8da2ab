/*
 * Turns a rule hit's category key and risk level into a short headline, a second sentence and an
 * icon for the alert screen. The of method parses the key into RiskCategory, and any key it cannot
 * parse gets a generic copy. Only HIGH gets the sharper wording; every other level gets the milder
 * one. For AUTO_RENEW the second sentence is built from the rule's explanation by renewLine.
 */
package com.ixririx.app.ui

import com.ixririx.app.R
import com.ixririx.app.rules.RiskCategory
import com.ixririx.app.rules.RiskLevel

/**
 * 真警报的话术。
 *
 * 说人话，不出术语，不出英文。句子短、带动作、像在旁边说话，而不是念说明书。
 */
object AlertCopy {

    data class Copy(val headline: String, val line: String, val icon: Int) {
        /** 大字 + 第二句，连着读给长辈听 */
        val speech: String get() = "$headline。$line。"
    }

    fun of(categoryKey: String, level: RiskLevel, explanation: String): Copy {
        // valueOf throws on an unknown name. runCatching turns that into null, which selects the
        // generic branch below instead of crashing.
        val cat = runCatching { RiskCategory.valueOf(categoryKey) }.getOrNull()
        // Any level other than HIGH falls through to the milder copy.
        val high = level == RiskLevel.HIGH
        return when (cat) {
            RiskCategory.FAKE_PRIZE -> if (high)
                Copy("别点！是骗人的", "天上不会掉钱，点了会被骗", R.drawable.ic_g_prize)
            else
                Copy("先别点，可能有诈", "中奖领钱，多半是骗人的", R.drawable.ic_g_prize)
            RiskCategory.FAKE_OFFICIAL -> if (high)
                Copy("别信！是假补贴", "政府不会让你点链接领钱", R.drawable.ic_g_official)
            else
                Copy("小心假补贴", "补贴的事，先问问社区", R.drawable.ic_g_official)
            RiskCategory.INDUCED_DOWNLOAD -> if (high)
                Copy("别下载！", "陌生软件会偷你的钱", R.drawable.ic_g_download)
            else
                Copy("先别下载", "软件要去应用商店下", R.drawable.ic_g_download)
            // Both levels share the line and the icon here; the headline differs only by its
            // exclamation mark.
            RiskCategory.AUTO_RENEW -> Copy(
                if (high) "小心扣钱！" else "小心扣钱",
                renewLine(explanation), R.drawable.ic_g_renew)
            RiskCategory.FAKE_SERVICE -> if (high)
                Copy("别信！是假客服", "验证码千万别告诉别人", R.drawable.ic_g_service)
            else
                Copy("小心假客服", "挂断，自己打官方电话", R.drawable.ic_g_service)
            RiskCategory.TRANSFER -> if (high)
                Copy("别转钱！是骗子", "钱转出去就拿不回来了", R.drawable.ic_g_transfer)
            else
                Copy("先别转钱", "转钱前，先问问孩子", R.drawable.ic_g_transfer)
            null -> Copy("小心！", "先别点，问问孩子", R.drawable.ic_g_stop)
        }
    }

    /** 自动扣费第二句：从规则说明里拎出“现在X元→下个月/到期后Y元”，说人话。 */
    private val RENEW_AMOUNTS = Regex("""现在只要([\d.]+)元，但(下个月|到期后)可能自动扣([\d.]+)元""")
    /**
     * Amounts are copied as matched text, not parsed as numbers. For example, an explanation
     * containing "现在只要9.9元，但下个月可能自动扣30元" yields "现在9.9元，下个月扣30元". With no match, the fixed
     * fallback sentence is used.
     */
    fun renewLine(explanation: String): String {
        val m = RENEW_AMOUNTS.find(explanation) ?: return "开通后会自动扣钱"
        val (now, period, next) = m.destructured
        return "现在${now}元，${period}扣${next}元"
    }
}
