package com.ixririx.app.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.PixelFormat
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import com.ixririx.app.data.AlertRecord
import com.ixririx.app.data.AppStore
import com.ixririx.app.policy.AlertPolicy
import com.ixririx.app.policy.PrefsKeyValueStore
import com.ixririx.app.rules.RiskEngine
import com.ixririx.app.rules.RiskLevel
import com.ixririx.app.ui.AlertCopy
import com.ixririx.app.ui.AlertViewBinder
import com.ixririx.app.ui.FamilyHelp
import com.ixririx.app.voice.AlertSound

/**
 * 守护服务：读别的 App 当前页面的字，交给规则打分、打扰策略决定，
 * 记进统计和提醒记录，需要弹时盖一层全屏提醒并播放声音。
 */
class GuardAccessibilityService : AccessibilityService() {

    private val engine = RiskEngine()
    private lateinit var policy: AlertPolicy
    private lateinit var store: AppStore
    private lateinit var sound: AlertSound
    private var lastText: String? = null
    private var overlay: View? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        policy = PrefsKeyValueStore.policy(this)
        store = AppStore(this)
        sound = AlertSound(this)
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (instance !== this) return
        val pkg = event.packageName?.toString() ?: return
        if (pkg == packageName) return
        val text = pageText(event)
        // Window changes repeat the same page often; it is analysed once.
        if (text.isBlank() || text == lastText) return
        lastText = text

        val result = engine.analyze(text)
        val category = result.category
        if (category == null) {
            store.count(RiskLevel.NONE)
            return
        }
        val now = System.currentTimeMillis()
        val label = appLabel(pkg)
        val decision = policy.decide(pkg, label, category, result.level, now)
        if (!decision.shouldRecord) return
        store.count(result.level)
        val record = AlertRecord(
            time = now, packageName = pkg, appName = label, level = result.level,
            categoryKey = category.name, categoryTitle = category.title,
            explanation = result.explanation, advice = result.advice,
            silenced = decision.silencedNote ?: "",
        )
        store.addRecord(record)
        if (decision.shouldPopup) show(record, isTest = false)
    }

    override fun onInterrupt() {
        if (instance === this) sound.stop()
    }

    /** 弹一次测试提醒（样例记录，测试模式）。 */
    fun showTestAlert() = show(AlertViewBinder.sampleRecord(), isTest = true)

    /** 语音播报的现状。 */
    fun speakerStatus(): String = sound.ttsStatus()

    override fun onUnbind(intent: Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    private fun disconnect() {
        if (instance !== this) return
        instance = null
        close()
        sound.shutdown()
    }

    /** 当前窗口所有节点的文字和描述；拿不到窗口时用事件自带的文字。 */
    private fun pageText(event: AccessibilityEvent): String {
        val root = rootInActiveWindow ?: return event.text.joinToString(" ")
        val sb = StringBuilder()
        collect(root, sb)
        return sb.toString()
    }

    private fun collect(node: AccessibilityNodeInfo, sb: StringBuilder) {
        node.text?.let { sb.append(it).append(' ') }
        node.contentDescription?.let { sb.append(it).append(' ') }
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, sb) }
    }

    private fun appLabel(pkg: String): String = runCatching {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    private fun show(record: AlertRecord, isTest: Boolean) {
        // One alert at a time: a new one replaces the old.
        close()
        val view = AlertViewBinder.build(this, record, store.familyLabel, isTest,
            object : AlertViewBinder.Callbacks {
                override fun onExit() {
                    close()
                    performGlobalAction(GLOBAL_ACTION_HOME)
                }
                override fun onAsk() {
                    close()
                    FamilyHelp.askFamily(this@GuardAccessibilityService, store, record)
                }
                override fun onOk() = close()
                override fun onSilenceApp() {
                    close()
                    if (isTest) {
                        Toast.makeText(this@GuardAccessibilityService,
                            "这是测试：真实提醒时点这里，这个App今天就不再弹出", Toast.LENGTH_LONG).show()
                    } else {
                        policy.silenceToday(record.packageName, System.currentTimeMillis())
                    }
                }
            })
        val lp = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT,
        )
        windowManager().addView(view, lp)
        overlay = view
        if (store.voiceEnabled) {
            val copy = AlertCopy.of(record.categoryKey, record.level, record.explanation)
            sound.playAlert(record.categoryKey, if (isTest) "这是测试。${copy.speech}" else copy.speech)
        }
    }

    /** 关掉提醒窗，并停止声音。 */
    private fun close() {
        overlay?.let { windowManager().removeView(it) }
        overlay = null
        sound.stop()
    }

    private fun windowManager() = getSystemService(WINDOW_SERVICE) as WindowManager

    companion object {
        /** 正在运行的服务；没运行时为 null。 */
        @Volatile
        var instance: GuardAccessibilityService? = null
            private set
    }
}
