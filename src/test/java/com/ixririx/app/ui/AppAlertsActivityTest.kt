/*
 * Checks the per-app alert screen after the policy store has recorded one app. Buttons are found
 * by their label anywhere in a view tree, and the test uses them to pick a daily cap and then to
 * change that app's mode. Each click is checked against the same policy store the screen writes
 * to, and the last click is also checked against the summary of apps silenced today.
 */
package com.ixririx.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.ixririx.app.R
import com.ixririx.app.policy.AppMode
import com.ixririx.app.policy.PrefsKeyValueStore
import com.ixririx.app.rules.RiskCategory
import com.ixririx.app.rules.RiskLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppAlertsActivityTest {

    private val policy = PrefsKeyValueStore.policy(RuntimeEnvironment.getApplication())

    /**
     * Depth-first search for the first Button whose text equals label. It returns null when there
     * is none, so the callers' !! fails the test if a label is missing.
     */
    private fun button(v: View, label: String): Button? = when (v) {
        is Button -> v.takeIf { it.text == label }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { button(v.getChildAt(it), label) }
        else -> null
    }

    @Test
    fun capAndEachAppsModeArePicked() {
        val now = System.currentTimeMillis()
        // Recording a decision for the package is what puts it in the app list, which is why the
        // empty placeholder is expected to be GONE.
        policy.decide("com.example.shop", "商城", RiskCategory.FAKE_PRIZE, RiskLevel.HIGH, now)
        val screen = Robolectric.buildActivity(AppAlertsActivity::class.java).setup().get()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.app_list_empty).visibility)
        assertEquals("今天没有静默的App。", screen.findViewById<TextView>(R.id.silenced_today).text)

        // A cap of 0 is the stored value behind the no-limit option, as the second click shows.
        button(screen.findViewById(R.id.cap_options), "5次")!!.performClick()
        assertEquals(5, policy.cap)
        button(screen.findViewById(R.id.cap_options), "不限")!!.performClick()
        assertEquals(0, policy.cap)

        val apps = screen.findViewById<View>(R.id.app_list)
        // The search is limited to app_list so that mode labels are not matched elsewhere; with
        // one app listed, the first match belongs to it.
        button(apps, AppMode.RECORD_ONLY.label)!!.performClick()
        assertEquals(AppMode.RECORD_ONLY, policy.effectiveMode("com.example.shop", now))
        button(apps, AppMode.SILENT_TODAY.label)!!.performClick()
        assertEquals(AppMode.SILENT_TODAY, policy.effectiveMode("com.example.shop", now))
        // Once the app is silenced, the summary shows its label followed by a note on a new line.
        assertEquals("商城\n（明天0点自动恢复正常提醒）", screen.findViewById<TextView>(R.id.silenced_today).text)
    }
}
