/*
 * Keeps the app's settings, today's check counts by risk level, and a capped, newest-first list of
 * alert records in one private SharedPreferences file. Each property reads or writes that file
 * directly, with writes applied asynchronously, so the object caches nothing itself. Daily
 * counters reset lazily: count and todayStats both call ensureToday first. Records are kept as one
 * JSON array string with single-letter keys, written by addRecord and parsed back by records.
 */
package com.ixririx.app.data

import android.content.Context
import android.content.SharedPreferences

import com.ixririx.app.rules.RiskLevel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 本地存储：语音开关、孩子称呼、PIN、告警记录、每日统计。
 * 全部保存在设备本地的 SharedPreferences 中。
 */
class AppStore(context: Context) {

    /**
     * The application context is used so the store does not keep the caller's context alive.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("ixririx", Context.MODE_PRIVATE)

    // 语音播报总开关
    var voiceEnabled: Boolean
        get() = sp.getBoolean("voice_enabled", true)
        set(v) = sp.edit().putBoolean("voice_enabled", v).apply()

    // 孩子称呼
    var familyName: String
        get() = sp.getString("family_name", "") ?: ""
        set(v) = sp.edit().putString("family_name", v.trim()).apply()

    // 联系人号码，只保留数字和 '+'
    var familyPhone: String
        get() = sp.getString("family_phone", "") ?: ""
        set(v) = sp.edit().putString("family_phone", v.filter { it.isDigit() || it == '+' }).apply()

    /**
     * ifBlank means a name of only spaces also falls back to the default label.
     */
    val familyLabel: String get() = familyName.ifBlank { "孩子" }

    // 家长 PIN（空=未设置）
    var pin: String
        get() = sp.getString("pin", "") ?: ""
        set(v) = sp.edit().putString("pin", v).apply()

    // 是否已问过要不要设 PIN
    var pinAsked: Boolean
        get() = sp.getBoolean("pin_asked", false)
        set(v) = sp.edit().putBoolean("pin_asked", v).apply()

    // 向导是否完成
    var wizardDone: Boolean
        get() = sp.getBoolean("wizard_done", false)
        set(v) = sp.edit().putBoolean("wizard_done", v).apply()

    /**
     * Gives an eight-digit year-month-day string in the device's time zone, compared as plain text
     * by ensureToday.
     */
    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())

    private fun ensureToday() {
        val t = today()
        // On first run the stored day is empty, so it never matches and the three counters start
        // at zero.
        if (sp.getString("stat_day", "") != t) {
            sp.edit().putString("stat_day", t)
                .putInt("stat_normal", 0)
                .putInt("stat_suspicious", 0)
                .putInt("stat_high", 0)
                .apply()
        }
    }

    /**
     * Synchronized so two threads cannot both read the same old value and lose an increment; apply
     * updates the in-memory values at once, so the next read sees them.
     */
    @Synchronized
    fun count(level: RiskLevel) {
        ensureToday()
        val key = when (level) {
            RiskLevel.NONE -> "stat_normal"
            // LOW and MEDIUM share one counter, so the middle value of todayStats is their sum.
            RiskLevel.LOW, RiskLevel.MEDIUM -> "stat_suspicious"
            RiskLevel.HIGH -> "stat_high"
        }
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply()
    }

    /** 返回今日 (正常, 可疑, 高危) 计数 */
    fun todayStats(): Triple<Int, Int, Int> {
        ensureToday()
        return Triple(
            sp.getInt("stat_normal", 0),
            sp.getInt("stat_suspicious", 0),
            sp.getInt("stat_high", 0),
        )
    }

    // ---- 告警记录（最近 30 条，新的在前）----

    @Synchronized
    @Throws(JSONException::class)
    fun addRecord(r: AlertRecord) {
        // The new record is put first and older ones are appended after it, keeping newest-first
        // order.
        val arr = JSONArray()
        arr.put(
            JSONObject().apply {
                put("t", r.time); put("p", r.packageName); put("a", r.appName)
                put("l", r.level.name); put("k", r.categoryKey); put("s", r.silenced)
                put("c", r.categoryTitle); put("e", r.explanation); put("d", r.advice)
            }
        )
        // If the stored string fails to parse, the history silently starts over empty.
        val old = runCatching { JSONArray(sp.getString("records", "[]")) }.getOrDefault(JSONArray())
        // At most MAX_RECORDS - 1 older entries are kept: with 30 stored, 29 follow the new one
        // and the oldest is dropped.
        for (i in 0 until minOf(old.length(), MAX_RECORDS - 1)) arr.put(old.get(i))
        sp.edit().putString("records", arr.toString()).apply()
    }

    fun records(): List<AlertRecord> {
        val arr = runCatching { JSONArray(sp.getString("records", "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            AlertRecord(
                time = o.optLong("t"),
                packageName = o.optString("p"),
                appName = o.optString("a"),
                level = runCatching { RiskLevel.valueOf(o.optString("l")) }.getOrDefault(RiskLevel.LOW),
                categoryKey = o.optString("k"),
                categoryTitle = o.optString("c"),
                explanation = o.optString("e"),
                advice = o.optString("d"),
                silenced = o.optString("s"),
            )
        }
    }

    companion object {
        const val MAX_RECORDS = 30

        /**
         * Month and day are not zero-padded, and the hour uses the 24-hour clock.
         */
        fun formatTime(t: Long): String =
            SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(t))
    }
}
