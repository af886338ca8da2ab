package com.ixririx.app.policy

/** 查询器展示用：分应用聚合的检测记录。 */
data class AppSummary(
    val packageName: String,
    val label: String,
    val todayCount: Int,   // 今日命中数
    val totalCount: Int,   // 累计命中数
    val todayPopups: Int,  // 今日已弹窗次数
    val mode: AppMode,     // 当前生效模式
)
