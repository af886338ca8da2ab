/*
 * Six fraud categories, each with a display title; RiskEngine copies a rule's category into its
 * result.
 */
package com.ixririx.app.rules

/** 六大诈骗类别。 */
enum class RiskCategory(val title: String) {
    FAKE_PRIZE("虚假中奖/领现金"),
    FAKE_OFFICIAL("冒充官方/养老金补贴"),
    INDUCED_DOWNLOAD("诱导下载陌生软件"),
    AUTO_RENEW("自动续费/隐藏扣费"),
    FAKE_SERVICE("冒充客服/退款"),
    TRANSFER("转账汇款诱导")
}
