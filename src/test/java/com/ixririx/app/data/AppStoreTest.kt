package com.ixririx.app.data

import android.content.Context
import com.ixririx.app.rules.RiskLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStoreTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store = AppStore(app)

    private fun record(i: Int) = AlertRecord(i.toLong(), "p$i", "应用$i", RiskLevel.HIGH, "TRANSFER", "转账汇款诱导", "说明$i", "建议")

    @Test
    fun keepsTheNewestThirtyRecordsFirst() {
        for (i in 1..31) store.addRecord(record(i))
        val records = AppStore(app).records()
        assertEquals(AppStore.MAX_RECORDS, records.size)
        assertEquals(record(31), records.first())
        assertEquals(record(2), records.last())
    }

    @Test
    fun unreadableHistoryStartsOver() {
        app.getSharedPreferences("ixririx", Context.MODE_PRIVATE).edit().putString("records", "{broken").commit()
        assertEquals(emptyList<AlertRecord>(), store.records())
        store.addRecord(record(1))
        assertEquals(listOf(record(1)), store.records())
    }

    @Test
    fun countsTodayByLevel() {
        listOf(RiskLevel.NONE, RiskLevel.LOW, RiskLevel.MEDIUM, RiskLevel.HIGH).forEach(store::count)
        assertEquals(Triple(1, 2, 1), store.todayStats())
    }
}
