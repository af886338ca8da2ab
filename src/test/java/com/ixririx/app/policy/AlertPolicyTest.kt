package com.ixririx.app.policy

import com.ixririx.app.rules.RiskCategory.FAKE_PRIZE
import com.ixririx.app.rules.RiskCategory.FAKE_SERVICE
import com.ixririx.app.rules.RiskCategory.TRANSFER
import com.ixririx.app.rules.RiskLevel.HIGH
import com.ixririx.app.rules.RiskLevel.LOW
import com.ixririx.app.rules.RiskLevel.MEDIUM
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class AlertPolicyTest {

    private val policy = AlertPolicy(InMemoryKeyValueStore(), TimeZone.getTimeZone("Asia/Shanghai"))
    private val min = 60_000L
    private val day = 24 * 60 * min
    // 2026-12-17 10:00 in Shanghai.
    private val t0 = 1_797_472_800_000L

    @Test
    fun sameEventIsDedupedForThreeMinutesWithLowAndHighApart() {
        assertEquals(Decision.POPUP, policy.decide("shop", "商城", FAKE_PRIZE, HIGH, t0))
        assertEquals(Decision.DEDUPED, policy.decide("shop", "商城", FAKE_PRIZE, MEDIUM, t0 + 3 * min - 1))
        assertEquals(Decision.RECORD_LOW, policy.decide("shop", "商城", FAKE_PRIZE, LOW, t0 + min))
        assertEquals(Decision.DEDUPED, policy.decide("shop", "商城", FAKE_PRIZE, LOW, t0 + 2 * min))
        assertEquals(Decision.POPUP, policy.decide("shop", "商城", FAKE_PRIZE, HIGH, t0 + 3 * min))
        assertEquals(2, policy.todayPopups("shop", t0))
        assertEquals(3, policy.apps(t0).single().todayCount)
    }

    @Test
    fun dailyCapSilencesPopupsUntilTheNextDay() {
        policy.cap = 2
        val results = (0 until 3).map { policy.decide("shop", "商城", FAKE_PRIZE, HIGH, t0 + it * 5 * min) }
        assertEquals(listOf(Decision.POPUP, Decision.POPUP, Decision.SILENCED_CAP), results)
        assertEquals(Decision.POPUP, policy.decide("shop", "商城", FAKE_PRIZE, HIGH, t0 + day))
        policy.cap = -5
        assertEquals(AlertPolicy.UNLIMITED, policy.cap)
    }

    @Test
    fun appModesSilencePopupsButStillRecord() {
        policy.setMode("shop", AppMode.RECORD_ONLY, t0)
        assertEquals(Decision.SILENCED_RECORD_ONLY, policy.decide("shop", "商城", FAKE_PRIZE, HIGH, t0))
        policy.silenceToday("shop", t0)
        assertEquals(AppMode.SILENT_TODAY, policy.effectiveMode("shop", t0))
        assertEquals(Decision.SILENCED_TODAY, policy.decide("shop", "商城", FAKE_PRIZE, HIGH, t0 + 5 * min))
        assertEquals("商城", policy.silencedToday(t0).single().label)
        // Silencing for today leaves the lasting record-only mode for tomorrow.
        assertEquals(AppMode.RECORD_ONLY, policy.effectiveMode("shop", t0 + day))
        policy.setMode("shop", AppMode.SILENT_TODAY, t0 + day)
        assertEquals(AppMode.NORMAL, policy.effectiveMode("shop", t0 + 2 * day))
    }

    @Test
    fun highMoneyScamsPassSilenceAndCap() {
        policy.cap = 1
        policy.silenceToday("chat", t0)
        assertEquals(Decision.POPUP, policy.decide("chat", "聊天", TRANSFER, HIGH, t0))
        assertEquals(Decision.POPUP, policy.decide("chat", "聊天", FAKE_SERVICE, HIGH, t0))
        assertEquals(Decision.SILENCED_TODAY, policy.decide("chat", "聊天", TRANSFER, MEDIUM, t0 + 5 * min))
        policy.setMode("chat", AppMode.NORMAL, t0)
        assertEquals(Decision.SILENCED_CAP, policy.decide("chat", "聊天", FAKE_PRIZE, HIGH, t0))
    }
}
