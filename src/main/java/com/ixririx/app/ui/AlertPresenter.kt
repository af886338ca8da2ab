/*
 * Runs the "test an alert" action. If the accessibility service instance exists, the service shows
 * the test alert and null is returned. Otherwise a toast says guarding is off, and a full-screen
 * Dialog shows AlertViewBinder's sample record, with voice when enabled. Every way of closing the
 * dialog stops the sound.
 */
package com.ixririx.app.ui

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.widget.Toast
import com.ixririx.app.R
import com.ixririx.app.data.AlertRecord
import com.ixririx.app.data.AppStore
import com.ixririx.app.service.GuardAccessibilityService
import com.ixririx.app.voice.AlertSound

/**
 * 测试入口的统一逻辑。
 *
 * 无障碍在线 → 由服务弹出真实的测试提醒；
 * 离线 → 提示守护未开启，并在弹窗里用同一套视图预览提醒。
 */
object AlertPresenter {

    /** 测试一次真警报。返回弹出的预览弹窗；无障碍在线时返回 null。 */
    fun runTest(activity: Activity, store: AppStore, sound: AlertSound): Dialog? {
        // A non-null static instance is what this code takes to mean the service is running.
        val svc = GuardAccessibilityService.instance
        if (svc != null) {
            svc.showTestAlert()
            return null
        }
        Toast.makeText(activity, "守护还没开启，先看看提醒长什么样", Toast.LENGTH_LONG).show()
        val sample = AlertViewBinder.sampleRecord()
        // The dialog is created before the view so that the callbacks below can capture it and
        // dismiss it.
        val dialog = Dialog(activity, R.style.Theme_BaMa_FullDialog)
        val view = AlertViewBinder.build(activity, sample, store.familyLabel, isTest = true,
            object : AlertViewBinder.Callbacks {
                override fun onExit() = dialog.dismiss()
                // The dialog is dismissed first, then the sample record is handed to FamilyHelp.
                override fun onAsk() { dialog.dismiss(); FamilyHelp.askFamily(activity, store, sample) }
                override fun onOk() = dialog.dismiss()
                // In preview the silence button only explains itself; nothing is saved.
                override fun onSilenceApp() {
                    dialog.dismiss()
                    Toast.makeText(activity, "这是测试：真实提醒时点这里，这个App今天就不再弹出",
                        Toast.LENGTH_LONG).show()
                }
            })
        dialog.setContentView(view)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // This fires on every dismissal, including the buttons and the back key, so no path leaves
        // the sound playing.
        dialog.setOnDismissListener { sound.stop() }
        dialog.show()
        if (store.voiceEnabled) {
            val copy = AlertCopy.of(sample.categoryKey, sample.level, sample.explanation)
            // The sample is HIGH FAKE_PRIZE, so the spoken text is "这是测试。别点！是骗人的。天上不会掉钱，点了会被骗。".
            sound.playAlert(sample.categoryKey, "这是测试。${copy.speech}")
        }
        return dialog
    }
}
