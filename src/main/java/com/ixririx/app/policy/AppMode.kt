package com.ixririx.app.policy

/** 单个 App 的提醒模式。 */
enum class AppMode(val label: String) {
    NORMAL("正常提醒"),          // 高风险弹窗，低风险留档
    RECORD_ONLY("只记录不弹"),    // 不弹窗，但仍入库留存（可在查询器看）
    /**
     * Derived from the day-stamped "sd" key, never stored as the lasting mode.
     */
    SILENT_TODAY("今天静默"),     // 当天不弹，次日自动恢复
}
