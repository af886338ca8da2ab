package com.ixririx.app.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.ixririx.app.R
import com.ixririx.app.data.AppStore
import com.ixririx.app.policy.AppMode
import com.ixririx.app.policy.PrefsKeyValueStore
import com.ixririx.app.rules.RiskLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GuardAccessibilityServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store = AppStore(app)
    private val scam = "您的账户涉嫌洗钱已被冻结，请立即转账到安全账户，不要告诉家人"
    private val prize = "恭喜您获得现金红包888元，点击领取，倒计时 00:59:59"
    private lateinit var controller: ServiceController<GuardAccessibilityService>
    private lateinit var service: GuardAccessibilityService

    @Before
    fun connect() {
        controller = Robolectric.buildService(GuardAccessibilityService::class.java).create()
        service = controller.get()
        // Android calls this once the user has switched the service on.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
    }

    @After
    fun destroy() {
        controller.destroy()
    }

    private fun event(pkg: String, text: String) = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        .apply { packageName = pkg; this.text.add(text) }

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    private fun click(id: Int) = windows().single().findViewById<View>(id).performClick()

    @Test
    fun aScamPageOfAnotherAppPopsUpTheAlertAndIsRecorded() {
        assertSame(service, GuardAccessibilityService.instance)
        service.onAccessibilityEvent(event("com.example.chat", scam))
        val alert = windows().single()
        assertEquals("别转钱！是骗子", alert.findViewById<TextView>(R.id.alert_headline).text)
        assertEquals(View.GONE, alert.findViewById<View>(R.id.alert_test_tag).visibility)
        val record = store.records().single()
        assertEquals("com.example.chat", record.packageName)
        assertEquals("TRANSFER", record.categoryKey)
        assertEquals(Triple(0, 0, 1), store.todayStats())

        service.onAccessibilityEvent(event("com.example.chat", scam))
        service.onAccessibilityEvent(event(app.packageName, prize))
        service.onAccessibilityEvent(event("com.example.news", "今天天气晴，适合出门散步。"))
        assertEquals(1, store.records().size)
        assertEquals(Triple(1, 0, 1), store.todayStats())
        assertEquals(1, windows().size)

        controller.destroy()
        assertNull(GuardAccessibilityService.instance)
        assertEquals(0, windows().size)
    }

    @Test
    fun theWindowTextIsReadWhenThereIsOne() {
        val root = AccessibilityNodeInfo().apply { contentDescription = prize }
        Shadow.extract<ShadowAccessibilityService>(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(event("com.example.shop", "首页"))
        assertEquals("FAKE_PRIZE", store.records().single().categoryKey)
    }

    @Test
    fun exitLeavesThePageAndOkCloses() {
        service.onAccessibilityEvent(event("com.example.chat", scam))
        click(R.id.btn_exit)
        assertEquals(0, windows().size)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME),
            Shadow.extract<ShadowAccessibilityService>(service).globalActionsPerformed)
        service.onAccessibilityEvent(event("com.example.shop", prize))
        click(R.id.btn_ok)
        assertEquals(0, windows().size)
    }

    @Test
    fun askCallsTheFamily() {
        store.familyPhone = "13800000000"
        service.onAccessibilityEvent(event("com.example.chat", scam))
        click(R.id.btn_ask)
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:13800000000", call.dataString)
        // A service has no task of its own, so the dialler gets a new one.
        assertTrue(call.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(0, windows().size)
    }

    @Test
    fun silencedAppRecordsItsNextHitWithoutPopup() {
        service.onAccessibilityEvent(event("com.example.shop", prize))
        click(R.id.btn_silence_app)
        val now = System.currentTimeMillis()
        assertEquals(AppMode.SILENT_TODAY, PrefsKeyValueStore.policy(app).effectiveMode("com.example.shop", now))

        service.onAccessibilityEvent(event("com.example.shop", "下载APP就送20元红包"))
        assertEquals(0, windows().size)
        val latest = store.records().first()
        assertEquals("这个App今天静默", latest.silenced)
        assertEquals(RiskLevel.HIGH, latest.level)
    }

    @Test
    fun testAlertShowsTheSampleInTestMode() {
        service.showTestAlert()
        val alert = windows().single()
        assertEquals("别点！是骗人的", alert.findViewById<TextView>(R.id.alert_headline).text)
        assertEquals(View.VISIBLE, alert.findViewById<View>(R.id.alert_test_tag).visibility)
        click(R.id.btn_silence_app)
        assertEquals(AppMode.NORMAL, PrefsKeyValueStore.policy(app).effectiveMode("demo", System.currentTimeMillis()))
        assertEquals(0, store.records().size)
    }
}
