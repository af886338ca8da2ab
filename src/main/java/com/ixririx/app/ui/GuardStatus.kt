package com.ixririx.app.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.ixririx.app.service.GuardAccessibilityService

/** 守护（无障碍服务）的开关状态。 */
object GuardStatus {

    /** 系统无障碍里是否打开了守护。 */
    fun isEnabled(context: Context): Boolean {
        val me = ComponentName(context, GuardAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // The setting is a ':'-separated list of flattened component names.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
    }

    /** 服务此刻是否在运行。 */
    fun isRunning(): Boolean = GuardAccessibilityService.instance != null

    /** 打开系统的无障碍设置。 */
    fun openAccessibilitySettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }
}
