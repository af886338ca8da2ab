/*
 * Tests for the family settings screen: today's counters, the recent alert list and sharing one
 * alert, saving the family name, phone and voice switch, and the guard status line. Data is seeded
 * through AppStore before the screen is built, and results are read back from the same store. The
 * guard status is expected to follow the system list of enabled accessibility services and to be
 * re-read when the screen resumes.
 */
package com.ixririx.app.ui

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ixririx.app.R
import com.ixririx.app.data.AlertRecord
import com.ixririx.app.data.AppStore
import com.ixririx.app.rules.RiskLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FamilySettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store = AppStore(app)

    private fun open() = Robolectric.buildActivity(FamilySettingsActivity::class.java).setup().get()

    @Test
    fun showsTodayAndTheRecentAlertsAndSharesOne() {
        // Each count call is expected to add one to today's counter for that level: two NONE calls
        // show as 2 normal and one MEDIUM call as 1 suspicious.
        store.count(RiskLevel.NONE)
        store.count(RiskLevel.NONE)
        store.count(RiskLevel.MEDIUM)
        // The HIGH record leaves stat_high at 0, so records and counters are kept apart; the last
        // argument is the silence note that the row shows in parentheses.
        store.addRecord(AlertRecord(0L, "com.example.chat", "聊天", RiskLevel.HIGH, "TRANSFER", "转账汇款诱导",
            "对方让你转账。", "先不要转账。", "这个App今天静默"))
        val screen = open()
        assertEquals("2", screen.findViewById<TextView>(R.id.stat_normal).text)
        assertEquals("1", screen.findViewById<TextView>(R.id.stat_suspicious).text)
        assertEquals("0", screen.findViewById<TextView>(R.id.stat_high).text)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recent_empty).visibility)
        // Each row is a LinearLayout, and its second child is the TextView holding the summary.
        val row = (screen.findViewById<LinearLayout>(R.id.recent_list).getChildAt(0) as LinearLayout).getChildAt(1) as TextView
        assertTrue(row.text.startsWith("【高风险】转账汇款诱导（已静默：这个App今天静默）"))

        // Clicking a row shares that record, and the share text carries its title, app label and
        // advice.
        row.performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("转账汇款诱导") && text.contains("聊天") && text.contains("先不要转账。"))
    }

    @Test
    fun savesNameAndPhoneAndTheVoiceSwitch() {
        val screen = open()
        screen.findViewById<EditText>(R.id.edit_family_name).setText("闺女")
        // The phone is typed with spaces and is expected to be saved as digits only, 13900001111.
        screen.findViewById<EditText>(R.id.edit_family_phone).setText("139 0000 1111")
        screen.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals("闺女", store.familyName)
        assertEquals("13900001111", store.familyPhone)
        // The switch is expected to start on, so one click turns voice off.
        screen.findViewById<SwitchCompat>(R.id.switch_voice).performClick()
        assertFalse(store.voiceEnabled)
    }

    @Test
    fun guardStatusFollowsTheSystemSetting() {
        // The controller is kept, not just the activity, so the test can pause and resume it
        // later.
        val screen = Robolectric.buildActivity(FamilySettingsActivity::class.java).setup()
        assertEquals("❌ 守护未开启", screen.get().findViewById<TextView>(R.id.status_title).text)
        screen.get().findViewById<Button>(R.id.btn_open_a11y).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen.get()).nextStartedActivity.action)

        // The setting is a colon-separated list of components; placing this app's service second
        // shows that the match scans the whole list, not only the first entry.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Service:com.ixririx.app/com.ixririx.app.service.GuardAccessibilityService")
        // The status is re-read on resume, so the new setting only shows after pause and resume.
        screen.pause().resume()
        assertEquals("✅ 守护已开启", screen.get().findViewById<TextView>(R.id.status_title).text)
        assertTrue(GuardStatus.isEnabled(app))
        // Being listed in settings counts as enabled, but no service instance has started, so it
        // is not running.
        assertFalse(GuardStatus.isRunning())
    }
}
