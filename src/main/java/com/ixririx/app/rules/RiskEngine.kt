/*
 * Scores normalized page text against every rule and returns the single strongest result. analyze
 * normalizes once, then evaluate sums signal weights for one rule, checks the required evidence
 * groups, maps the score to a level through the rule's thresholds and builds an explained result,
 * and analyze keeps the highest level, breaking ties by score.
 */
package com.ixririx.app.rules

/**
 * 守护眼大脑：规则打分，离线即可运行。
 *
 *  - 按规则独立打分/定级
 *  - 规则可声明"必须同时命中某类别证据"（requiredGroups），抑制误报
 *  - 可解释（explanation/hits 给出为什么判定）
 */
class RiskEngine(private val rules: List<Rule> = RiskRules.ALL) {

    fun analyze(rawText: String): RiskResult {
        val text = normalize(rawText)
        // Text under four characters after normalization counts as no risk, and no rule is
        // evaluated.
        if (text.length < 4) return RiskResult.NONE
        var best = RiskResult.NONE
        for (rule in rules) {
            val r = evaluate(rule, text) ?: continue
            // Level outranks score, so a MEDIUM scoring 9 beats a LOW scoring 12; on an equal
            // level and score the earlier rule is kept.
            if (r.level.ordinal > best.level.ordinal ||
                (r.level == best.level && r.score > best.score)
            ) best = r
        }
        return best
    }

    fun evaluate(rule: Rule, text: String): RiskResult? {
        var score = 0
        val groups = LinkedHashSet<String>()
        val hits = ArrayList<String>()
        for (s in rule.signals) {
            val m = s.regex.find(text) ?: continue
            score += s.weight
            groups.add(s.group)
            // Each signal counts once however often it matches, and each hit snippet is capped at
            // 20 characters.
            hits.add(m.value.trim().take(20))
        }
        if (score == 0) return null
        // Every required set needs at least one matched group, so [[a,b],[c]] passes with {b,c}
        // but fails with {a,b}.
        if (!rule.requiredGroups.all { req -> req.any { it in groups } }) return null

        var level = when {
            score >= rule.highScore -> RiskLevel.HIGH
            score >= rule.mediumScore -> RiskLevel.MEDIUM
            score >= rule.lowScore -> RiskLevel.LOW
            else -> RiskLevel.NONE
        }
        // 高风险还需要命中指定证据，才能定【高风险】，否则降一级
        if (level == RiskLevel.HIGH && rule.highRequires.isNotEmpty() &&
            rule.highRequires.none { it in groups }
        ) level = RiskLevel.MEDIUM
        if (level == RiskLevel.NONE) return null

        return RiskResult(
            level = level,
            category = rule.category,
            score = score,
            explanation = rule.explain(RuleMatch(text, score, groups, hits.distinct())),
            advice = rule.advice,
            hits = hits.distinct()
        )
    }

    companion object {
        fun normalize(input: String): String {
            // Input past 6000 characters is dropped, and fullwidth digits, dot, slash and space
            // become their ASCII forms.
            val sb = StringBuilder(input.length.coerceAtMost(6000))
            for (ch in input) {
                if (sb.length >= 6000) break
                sb.append(
                    when (ch) {
                        in '０'..'９' -> ('0' + (ch - '０'))
                        '．' -> '.'
                        '／' -> '/'
                        '　' -> ' '
                        else -> ch
                    }
                )
            }
            // Zero-width characters and soft hyphens are removed before whitespace runs collapse
            // to a single space.
            return sb.toString()
                .replace(Regex("[\\u200B-\\u200D\\uFEFF\\u00AD]"), "")
                .replace(Regex("\\s+"), " ")
                .trim()
        }
    }
}
