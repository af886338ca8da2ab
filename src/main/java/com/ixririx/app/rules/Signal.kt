package com.ixririx.app.rules

/** 一条信号：所属证据组、权重，以及要在页面文字里找的正则。 */
class Signal(val group: String, val weight: Int, pattern: String) {
    /** 编译好的正则，按 find 使用。 */
    val regex = Regex(pattern)
}
