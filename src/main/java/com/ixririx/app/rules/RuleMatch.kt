package com.ixririx.app.rules

/** 一条规则命中的情况：规范化后的页面文字、总分、命中的证据组、命中的原文片段。 */
data class RuleMatch(
    val text: String,
    val score: Int,
    val groups: Set<String>,
    val hits: List<String>
)
