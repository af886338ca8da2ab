package com.ixririx.app.policy

/** 单次命中的处置结果。 */
enum class Decision(val silencedNote: String?) {
    POPUP(null),                          // 正常弹窗
    RECORD_LOW(null),                     // 低风险：留档，不弹
    SILENCED_CAP("今日弹窗次数已满"),       // 超每日上限：只记录不弹
    SILENCED_TODAY("这个App今天静默"),      // 当天静默：只记录不弹
    SILENCED_RECORD_ONLY("只记录不弹"),     // 该App永久只记录不弹
    DEDUPED(null);                        // 3分钟内同事件：完全跳过（防刷屏）

    /** 除 DEDUPED 外都要入库；DEDUPED 仅是不再刷屏。 */
    val shouldRecord: Boolean get() = this != DEDUPED

    /** 仅当正常弹窗时才发通知。 */
    val shouldPopup: Boolean get() = this == POPUP

    /**
     * True only for the three SILENCED_* values.
     */
    val isSilenced: Boolean get() = silencedNote != null
}
