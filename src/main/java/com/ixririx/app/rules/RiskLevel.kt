/*
 * Levels ordered by severity; RiskEngine compares them by ordinal, and LOW and MEDIUM share a
 * label.
 */
package com.ixririx.app.rules

enum class RiskLevel(val label: String) {
    NONE("普通"), LOW("可疑"), MEDIUM("可疑"), HIGH("高风险")
}
