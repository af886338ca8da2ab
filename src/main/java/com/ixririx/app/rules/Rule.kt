package com.ixririx.app.rules

/**
 * 一类诈骗的规则：信号、必须同时命中的证据组、三档分数线、定高风险所需证据、给长辈的说明和建议。
 */
class Rule(
    val category: RiskCategory,
    val signals: List<Signal>,
    val requiredGroups: List<Set<String>>,
    /** 够得上【可疑·低】的分数。 */
    val lowScore: Int,
    /** 够得上【可疑·中】的分数。 */
    val mediumScore: Int,
    /** 够得上【高风险】的分数。 */
    val highScore: Int,
    /** 定【高风险】还须命中其一的证据组；空表示不要求。 */
    val highRequires: Set<String> = emptySet(),
    /** 给长辈的建议。 */
    val advice: String,
    private val summary: (RuleMatch) -> String
) {
    /** 用人话说明这次命中为什么危险。 */
    fun explain(match: RuleMatch): String = summary(match)
}
