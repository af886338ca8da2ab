package com.ixririx.app.data

import com.ixririx.app.rules.RiskLevel

/** 一条告警记录。 */
data class AlertRecord(
    val time: Long,
    val packageName: String,
    val appName: String,
    val level: RiskLevel,
    val categoryKey: String,
    val categoryTitle: String,
    val explanation: String,
    val advice: String,
    val silenced: String = "",
)
