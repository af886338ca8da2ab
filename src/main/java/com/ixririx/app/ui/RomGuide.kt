package com.ixririx.app.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.util.Locale

/** 后台保活指引：按手机厂商说明自启动和电池设置，并直达对应页面。 */
object RomGuide {

    private fun maker(): String = Build.MANUFACTURER.lowercase(Locale.ROOT)

    /** 本机的保活步骤。 */
    fun guideText(): String = when (maker()) {
        "xiaomi", "redmi" ->
            "小米/红米：\n1. 设置 → 应用设置 → 应用管理 → 爸妈守护 → 打开「自启动」\n" +
                "2. 同一页 → 省电策略 → 选「无限制」\n3. 最近任务里把爸妈守护往下拉，锁住"
        "huawei", "honor" ->
            "华为/荣耀：\n1. 设置 → 应用 → 应用启动管理 → 爸妈守护 → 关掉「自动管理」\n" +
                "2. 在弹出的窗口里打开「允许自启动」「允许后台活动」\n3. 最近任务里把爸妈守护往下拉，锁住"
        "oppo", "realme", "oneplus" ->
            "OPPO/realme/一加：\n1. 设置 → 应用 → 自启动管理 → 打开爸妈守护\n" +
                "2. 设置 → 电池 → 更多设置 → 应用耗电管理 → 爸妈守护 → 允许后台运行\n3. 最近任务里锁住爸妈守护"
        "vivo", "iqoo" ->
            "vivo/iQOO：\n1. i管家 → 应用管理 → 权限管理 → 自启动 → 打开爸妈守护\n" +
                "2. 设置 → 电池 → 后台耗电管理 → 爸妈守护 → 允许后台高耗电\n3. 最近任务里锁住爸妈守护"
        else ->
            "1. 在 设置 → 应用 → 爸妈守护 里允许自启动、后台运行\n" +
                "2. 把电池设为「不限制」\n3. 最近任务里锁住爸妈守护，别一键清理它"
    }

    /** 本厂商的自启动管理页（已知的几家）。 */
    private fun autostartComponent(): ComponentName? = when (maker()) {
        "xiaomi", "redmi" -> ComponentName(
            "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        "huawei", "honor" -> ComponentName(
            "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        "oppo", "realme", "oneplus" -> ComponentName(
            "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
        "vivo", "iqoo" -> ComponentName(
            "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        else -> null
    }

    /** 打开自启动设置；不认识的手机打开本应用的详情页。 */
    fun openAutostart(activity: Activity) {
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        val known = autostartComponent()?.let { Intent().setComponent(it) }
        // A maker's page may be missing or refused on this build, so the app's details page is
        // the fallback.
        if (known == null || !tryStart(activity, known)) tryStart(activity, details)
    }

    /** 请系统别限制本应用的电池；不行就打开电池优化列表。 */
    fun openBattery(activity: Activity) {
        val ask = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName))
        if (!tryStart(activity, ask)) tryStart(activity, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    /** 电池是否已设为不限制。 */
    fun isIgnoringBattery(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)

    private fun tryStart(activity: Activity, intent: Intent): Boolean =
        runCatching { activity.startActivity(intent) }.isSuccess
}
