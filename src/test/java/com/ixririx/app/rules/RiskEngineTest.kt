package com.ixririx.app.rules

import com.ixririx.app.ui.AlertCopy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RiskEngineTest {

    private val engine = RiskEngine()

    private fun check(text: String, category: RiskCategory, level: RiskLevel, explanation: String) {
        val r = engine.analyze(text)
        assertEquals(text, category, r.category)
        assertEquals(text, level, r.level)
        assertEquals(explanation, r.explanation)
        val rule = RiskRules.ALL.first { it.category == category }
        assertEquals(rule.advice, r.advice)
    }

    @Test
    fun eachCategoryIsFoundAtTheLevelItsScoreReaches() {
        check("恭喜您获得现金红包888元，点击领取，倒计时 00:59:59", RiskCategory.FAKE_PRIZE, RiskLevel.HIGH,
            "这个页面说你中奖了、能领钱，还用倒计时催你，这是常见的骗人套路。")
        check("中奖了，点击领取", RiskCategory.FAKE_PRIZE, RiskLevel.LOW,
            "这个页面说你中奖了、能免费领钱，这是常见的骗人套路。")
        check("您的养老金补贴已到账，请点击链接认证领取，填写银行卡号", RiskCategory.FAKE_OFFICIAL, RiskLevel.HIGH,
            "这个页面自称是养老金、补贴或社保，却让你填银行卡或下载软件，很可能是冒充官方。")
        check("下载APP就送红包", RiskCategory.INDUCED_DOWNLOAD, RiskLevel.MEDIUM,
            "这个页面说“下载软件就能领钱”，这是常见的引诱下载套路。")
        check("首月1元，次月起25元/月，到期自动续费", RiskCategory.AUTO_RENEW, RiskLevel.MEDIUM,
            "现在只要1元，但下个月可能自动扣25元。")
        check("我是快递客服，您的快递丢失了，可以双倍赔偿退款，请把收到的验证码告诉我", RiskCategory.FAKE_SERVICE,
            RiskLevel.HIGH, "对方以退款、理赔为理由，要你的验证码。验证码千万不能告诉任何人。")
        check("您的账户涉嫌洗钱已被冻结，请立即转账到安全账户，不要告诉家人", RiskCategory.TRANSFER, RiskLevel.HIGH,
            "对方让你转账，还让你别告诉家人，这几乎一定是诈骗。")
        assertEquals(RiskResult.NONE, engine.analyze("今天天气晴，适合出门散步，记得多喝水。"))
    }

    @Test
    fun aMissingRequiredGroupGivesNoHit() {
        // Bait alone, with no call to act and no countdown, is not a scam page.
        assertNull(engine.evaluate(RiskRules.FAKE_PRIZE, "恭喜您获得大奖"))
    }

    @Test
    fun fakeServiceWithoutDangerSignalStopsAtMedium() {
        val r = engine.analyze("客服专员：您的商品质量问题可以退款理赔，影响征信，需要注销会员")
        assertEquals(RiskCategory.FAKE_SERVICE, r.category)
        assertEquals(RiskLevel.MEDIUM, r.level)
        assertEquals("这个页面以客服退款、理赔为名义，可能是冒充客服骗钱。", r.explanation)
    }

    @Test
    fun normalizeFoldsWidthsAndShortTextIsNeverScored() {
        assertEquals("123.5/月 元", RiskEngine.normalize("１２３．５／月\u200B　 元 "))
        assertEquals(RiskResult.NONE, engine.analyze("\u200B 中奖\u3000"))
        val full = engine.analyze("首月１元，次月起２５元／月，到期自动续费")
        assertEquals("现在只要1元，但下个月可能自动扣25元。", full.explanation)
    }

    @Test
    fun autoRenewQuotesBothPricesAndTheAlertShortensThem() {
        val r = engine.analyze("连续包年首年￥68.00，到期后￥198.50/年自动续费")
        assertEquals(RiskCategory.AUTO_RENEW, r.category)
        assertEquals("现在只要68元，但到期后可能自动扣198.5元。", r.explanation)
        assertEquals("现在68元，到期后扣198.5元", AlertCopy.renewLine(r.explanation))
        assertEquals("开通后会自动扣钱", AlertCopy.renewLine("这是自动续费，到期后会自动从你的账户扣钱。"))
    }
}
