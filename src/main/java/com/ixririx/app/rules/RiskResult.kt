/*
 * Holds one analysis outcome. title and speech derive display and spoken text from the level,
 * treating LOW and MEDIUM alike, and NONE gives empty speech. NONE is the shared no-risk result
 * that analyze starts from and returns for short text.
 */
package com.ixririx.app.rules

data class RiskResult(
    val level: RiskLevel,
    val category: RiskCategory?,
    val score: Int,
    val explanation: String,
    val advice: String,
    val hits: List<String>
) {
    val title: String
        get() = when (level) {
            RiskLevel.HIGH -> "高风险！小心上当"
            RiskLevel.MEDIUM, RiskLevel.LOW -> "请注意，这个页面可疑"
            RiskLevel.NONE -> "未发现风险"
        }

    val speech: String
        get() = when (level) {
            RiskLevel.HIGH -> "注意！这个页面风险很高。$explanation $advice"
            RiskLevel.MEDIUM, RiskLevel.LOW -> "请注意。$explanation $advice"
            RiskLevel.NONE -> ""
        }

    companion object {
        val NONE = RiskResult(RiskLevel.NONE, null, 0, "", "", emptyList())
    }
}
