package com.ixririx.app.rules

/**
 * 一类诈骗的规则：信号、必须同时命中的证据组、三档分数线、定高风险所需证据、给长辈的说明和建议。
 *
 * RiskRules writes the thresholds as minHits < lowAt < highAt; the engine reads them as the
 * LOW, MEDIUM and HIGH scores.
 */
class Rule(
    val category: RiskCategory,
    val signals: List<Signal>,
    val requiredGroups: List<Set<String>>,
    minHits: Int,
    lowAt: Int,
    highAt: Int,
    namingRule: Set<String> = emptySet(),
    protectReason: String,
    private val summary: (RuleMatch) -> String
) {
    /** 够得上【可疑·低】的分数。 */
    val lowScore = minHits
    /** 够得上【可疑·中】的分数。 */
    val mediumScore = lowAt
    /** 够得上【高风险】的分数。 */
    val highScore = highAt
    /** 定【高风险】还须命中其一的证据组；空表示不要求。 */
    val highRequires: Set<String> = namingRule
    /** 给长辈的建议。 */
    val advice = protectReason

    /** 用人话说明这次命中为什么危险。 */
    fun explain(match: RuleMatch): String = summary(match)
}
