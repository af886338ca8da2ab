/*
 * Shows the alert settings for other apps: the daily pop-up cap, the apps silenced today, and a
 * card per app where its mode can be changed. The policy is loaded once in onCreate, and render
 * rebuilds every section from it on each onResume. Every pick writes to the policy first and then
 * calls render again, so the highlighted choice always comes from the stored value.
 */
package com.ixririx.app.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import com.ixririx.app.R
import com.ixririx.app.policy.AlertPolicy
import com.ixririx.app.policy.AppMode
import com.ixririx.app.policy.PrefsKeyValueStore

/**
 * 其他App提醒管理。UI 在 AppAlertsBinder。
 * 调整项:今日最高弹出次数、每个App记录/弹出模式、今日静默。
 */
class AppAlertsActivity : BaseActivity() {

    private lateinit var policy: AlertPolicy
    private val icons = HashMap<String, Drawable?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_alerts)
        policy = PrefsKeyValueStore.policy(this)

        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }
    }

    override fun onResume() { super.onResume(); render() }

    /**
     * Only non-null icons stay cached, because getOrPut runs the lookup again when the stored
     * value is null.
     */
    private fun icon(pkg: String): Drawable? = icons.getOrPut(pkg) {
        try { packageManager.getApplicationIcon(pkg) } catch (e: Exception) { null }
    }

    private fun render() {
        // One timestamp is shared by silencedToday and apps, so both lists judge "today" at the
        // same instant.
        val now = System.currentTimeMillis()

        AppAlertsBinder.bindCap(
            findViewById(R.id.cap_options), findViewById(R.id.cap_note), policy.cap
        ) { policy.cap = it; render() }

        AppAlertsBinder.bindSilenced(findViewById(R.id.silenced_today), policy.silencedToday(now))

        AppAlertsBinder.bindApps(
            findViewById(R.id.app_list), findViewById(R.id.app_list_empty),
            policy.apps(now), ::icon
        ) { pkg, mode ->
            policy.setMode(pkg, mode, System.currentTimeMillis())
            // Picking NORMAL shows no toast; the other modes confirm with their label.
            if (mode != AppMode.NORMAL) Toast.makeText(this, "已设为「${mode.label}」", Toast.LENGTH_SHORT).show()
            render()
        }
    }
}
