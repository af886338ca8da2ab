/*
 * Decides, for each suspicious match from an app package, whether to skip it, only record it or
 * show a popup, keeping all state as strings in a KeyValueStore. decide applies a dedupe window
 * per package, category and low/alert bucket, then counts the detection, then checks the app's
 * mode and the daily popup cap. The popup count rises only when POPUP is returned. Day-scoped
 * counters are stored as "day:count", so they reset by comparison with dayKey rather than by being
 * cleared. setMode and silenceToday write the keys that effectiveMode reads back.
 */
package com.ixririx.app.policy

import com.ixririx.app.rules.RiskCategory
import com.ixririx.app.rules.RiskLevel
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * 打扰治理策略（纯逻辑、无 Android 依赖，可单测）。
 *
 * 核心不变量：**任何可疑匹配（非 NONE）都必须记录**；治理只决定要不要弹窗。
 * 想安静：1) 同一事件 3 分钟内不重复弹；2) 设一天弹窗上限，超了只记录不弹。
 * 例外：HIGH 且 属「仿冒客服 / 转账」不受当天静默与弹窗上限约束。
 */
class AlertPolicy(
    private val kv: KeyValueStore,
    private val timeZone: TimeZone = TimeZone.getDefault(),
    private val dedupeMs: Long = DEDUPE_MS,
) {
    companion object {
        /** 同一 (包名, 风险类别, 高/低等级) 在该窗口内最多处理一次。 */
        const val DEDUPE_MS = 3 * 60 * 1000L

        /** 0 表示不限制当天弹窗次数（单次事件仍有 dedupe 窗口）。 */
        const val UNLIMITED = 0
        const val DEFAULT_CAP = 3

        /** 可选的每日弹窗上限档位。 */
        val CAP_OPTIONS: List<Int> = listOf(2, 3, 5, UNLIMITED)

        /** 真钱例外类别：高等级时无视当天静默与弹窗上限。 */
        val MONEY_CATEGORIES: Set<RiskCategory> =
            setOf(RiskCategory.FAKE_SERVICE, RiskCategory.TRANSFER)

        /**
         * Only HIGH in FAKE_SERVICE or TRANSFER qualifies, and decide then skips both the mode and
         * cap checks. For example, a HIGH TRANSFER hit in a RECORD_ONLY app still returns POPUP.
         */
        fun isMoneyException(category: RiskCategory, level: RiskLevel): Boolean =
            level == RiskLevel.HIGH && category in MONEY_CATEGORIES

        fun capLabel(cap: Int): String = if (cap == UNLIMITED) "不限" else "${cap}次"
    }

    // ---------- 每日弹窗上限（可调） ----------

    var cap: Int
        get() = kv.getString("cap")?.toIntOrNull()?.takeIf { it >= 0 } ?: DEFAULT_CAP
        set(v) = kv.putString("cap", v.coerceAtLeast(0).toString())

    // ---------- 决策入口 ----------

    /**
     * 决定本次命中该怎么处置。**非 NONE 一律先入库（[Decision.shouldRecord]）**，
     * 治理只影响是否弹窗。
     */
    @Synchronized
    fun decide(
        pkg: String,
        label: String,
        category: RiskCategory,
        level: RiskLevel,
        now: Long,
    ): Decision {
        // Returning DEDUPED makes shouldRecord false, and no timestamp or counter is touched.
        if (level == RiskLevel.NONE) return Decision.DEDUPED // 无风险不入库、不弹

        // Every non-LOW level shares the "alert" bucket, so a LOW hit never suppresses a later
        // HIGH one in the same window.
        val bucket = if (level == RiskLevel.LOW) "low" else "alert"
        val ddKey = "dd|$pkg|${category.name}|$bucket"
        val last = kv.getString(ddKey)?.toLongOrNull()
        // A stored time later than now does not block. With the default window, a hit at
        // last+179999 ms is deduped and one at last+180000 passes.
        if (last != null && now >= last && now - last < dedupeMs) return Decision.DEDUPED
        // The timestamp is written before any silencing check, so a silenced or capped hit still
        // opens a new window.
        kv.putString(ddKey, now.toString())

        val today = dayKey(now)
        // Counting happens before the mode and cap checks, so silenced hits still appear in apps()
        // totals.
        registerDetection(pkg, label, today)

        if (level == RiskLevel.LOW) return Decision.RECORD_LOW
        if (!isMoneyException(category, level)) {
            when (effectiveMode(pkg, now)) {
                AppMode.RECORD_ONLY -> return Decision.SILENCED_RECORD_ONLY
                AppMode.SILENT_TODAY -> return Decision.SILENCED_TODAY
                AppMode.NORMAL -> Unit
            }

            val c = cap
            // With cap 3 and 3 popups already shown today, the fourth hit returns SILENCED_CAP. A
            // cap of 0 never blocks.
            if (c != UNLIMITED && todayPopups(pkg, now) >= c) return Decision.SILENCED_CAP
        }
        // Money exceptions also increment here, so todayPopups can exceed the cap.
        writeDayCount("pc|$pkg", today, todayPopups(pkg, now) + 1)
        return Decision.POPUP
    }

    // ---------- 单 App 模式 ----------

    /** 「这个App今天别提醒了」：当天静默，次日自动恢复。 */
    @Synchronized
    fun silenceToday(pkg: String, now: Long) {
        // This counts as silent only while dayKey(now) equals the stored day, so it lapses at the
        // next local day without any clearing.
        kv.putString("sd|$pkg", dayKey(now))
    }

    @Synchronized
    fun setMode(pkg: String, mode: AppMode, now: Long) {
        // SILENT_TODAY is never stored as the lasting mode; it stores NORMAL plus today's silent
        // day. The other two modes clear the silent-day key so they apply at once.
        when (mode) {
            AppMode.RECORD_ONLY -> {
                kv.putString("md|$pkg", AppMode.RECORD_ONLY.name)
                kv.putString("sd|$pkg", null)
            }
            AppMode.SILENT_TODAY -> {
                kv.putString("md|$pkg", AppMode.NORMAL.name)
                kv.putString("sd|$pkg", dayKey(now))
            }
            AppMode.NORMAL -> {
                kv.putString("md|$pkg", AppMode.NORMAL.name)
                kv.putString("sd|$pkg", null)
            }
        }
    }

    /** 当前生效模式：当天静默优先于永久模式（次日失效），无效或缺省时回落 NORMAL。 */
    fun effectiveMode(pkg: String, now: Long): AppMode {
        if (kv.getString("sd|$pkg") == dayKey(now)) return AppMode.SILENT_TODAY
        // A missing or unrecognised stored name makes valueOf fail, which falls back to NORMAL.
        val saved = runCatching { AppMode.valueOf(kv.getString("md|$pkg") ?: "") }
            .getOrDefault(AppMode.NORMAL)
        return if (saved == AppMode.SILENT_TODAY) AppMode.NORMAL else saved
    }

    // ---------- 查询器 ----------

    fun todayPopups(pkg: String, now: Long): Int =
        readDayCount("pc|$pkg", dayKey(now))

    /** 按名单（含历史），今天命中多的排前面，其次按累计命中数。 */
    fun apps(now: Long): List<AppSummary> {
        val today = dayKey(now)
        // Only packages that decide has registered appear, and counters from an earlier day read
        // as 0.
        return appList().map { pkg ->
            AppSummary(
                packageName = pkg,
                label = kv.getString("lb|$pkg") ?: pkg,
                todayCount = readDayCount("dc|$pkg", today),
                totalCount = kv.getString("dt|$pkg")?.toIntOrNull() ?: 0,
                todayPopups = readDayCount("pc|$pkg", today),
                mode = effectiveMode(pkg, now),
            )
        }.sortedWith(compareByDescending<AppSummary> { it.todayCount }.thenByDescending { it.totalCount })
    }

    /** 当前处于「今天静默」状态的 App。 */
    fun silencedToday(now: Long): List<AppSummary> =
        apps(now).filter { it.mode == AppMode.SILENT_TODAY }

    // ---------- 内部 ----------

    /** 本地日期 yyyyMMdd。 */
    fun dayKey(now: Long): String {
        // Day boundaries for caps, counts and silence follow midnight in the injected timeZone.
        // MONTH is zero-based, hence the +1.
        val cal = Calendar.getInstance(timeZone).apply { timeInMillis = now }
        return String.format(
            Locale.ROOT, "%04d%02d%02d",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
        )
    }

    private fun appList(): List<String> =
        kv.getString("apps")?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()

    private fun registerDetection(packageName: String, label: String, today: String) {
        val list = appList()
        // Each package is appended only once. This read-modify-write runs only from the
        // synchronized decide.
        if (packageName !in list) kv.putString("apps", (list + packageName).joinToString("\n"))
        // A blank label keeps the previous one; apps() falls back to the package name.
        if (label.isNotBlank()) kv.putString("lb|$packageName", label)
        val todayCount = readDayCount("dc|$packageName", today)
        writeDayCount("dc|$packageName", today, todayCount + 1)
        val total = (kv.getString("dt|$packageName")?.toIntOrNull() ?: 0) + 1
        kv.putString("dt|$packageName", total.toString())
    }

    private fun readDayCount(key: String, today: String): Int {
        val raw = kv.getString(key) ?: return 0
        val idx = raw.indexOf(':')
        // A missing separator, or one at index 0, counts as zero.
        if (idx <= 0) return 0
        // A counter saved on an earlier day reads as 0, so the next write restarts it at 1.
        return if (raw.substring(0, idx) == today) raw.substring(idx + 1).toIntOrNull() ?: 0 else 0
    }

    private fun writeDayCount(key: String, today: String, count: Int) {
        // This overwrites the whole value, dropping any earlier day's count.
        kv.putString(key, "$today:$count")
    }
}
