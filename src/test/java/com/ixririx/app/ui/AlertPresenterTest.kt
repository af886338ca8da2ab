/*
 * Robolectric tests for the alert preview that the family settings screen opens from its test
 * button, covering its text, its dismiss button and what its ask button starts. Each test writes
 * to AppStore before building the screen, so the screen reads those values at setup.
 * previewFromSettings builds the screen, clicks the test button and takes the most recent dialog.
 * The ask button is expected to dial the saved family phone when there is one, and otherwise to
 * hand the alert text to a share chooser.
 */
package com.ixririx.app.ui

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ixririx.app.R
import com.ixririx.app.data.AppStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlertPresenterTest {

    /**
     * The tests rely on writes through this instance being seen by the activities built afterwards
     * on the same application.
     */
    private val store = AppStore(RuntimeEnvironment.getApplication())

    /**
     * Returns the screen as well as the dialog because the intents the dialog starts are recorded
     * on the screen's shadow, not on the dialog.
     */
    private fun previewFromSettings(): Pair<FamilySettingsActivity, Dialog> {
        val screen = Robolectric.buildActivity(FamilySettingsActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.btn_test).performClick()
        return screen to ShadowDialog.getLatestDialog()
    }

    @Test
    fun withoutTheServiceTheTestShowsAPreview() {
        store.familyName = "儿子"
        // The name has to be saved before the screen is built, because the ask button's label
        // embeds it.
        val (_, dialog) = previewFromSettings()
        assertTrue(dialog.isShowing)
        assertEquals("别点！是骗人的", dialog.findViewById<TextView>(R.id.alert_headline).text)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.alert_test_tag).visibility)
        assertEquals("问问儿子", dialog.findViewById<Button>(R.id.btn_ask).text)
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun askDialsTheSavedPhone() {
        store.familyPhone = "13800000000"
        val (screen, dialog) = previewFromSettings()
        dialog.findViewById<Button>(R.id.btn_ask).performClick()
        // nextStartedActivity removes and returns the oldest recorded intent, so each check sees
        // the intent that this click started.
        val call = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:13800000000", call.dataString)
    }

    @Test
    fun askWithoutAPhoneSharesTheAlert() {
        // No phone is saved here; this relies on each Robolectric test starting with empty
        // preferences, which sends the ask button down the share branch.
        val (screen, dialog) = previewFromSettings()
        dialog.findViewById<Button>(R.id.btn_ask).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // A chooser wraps the real send intent in EXTRA_INTENT, so the shared text is read from
        // that inner intent.
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Passing the text as the assertion message shows the actual share text if the prefix or
        // suffix check fails.
        assertTrue(text, text.startsWith("【爸妈守护·高风险】虚假中奖/领现金"))
        assertTrue(text, text.endsWith("天上不会掉馅饼，不要点击领取，也不要填写银行卡和验证码。"))
    }
}
