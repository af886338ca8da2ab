/*
 * Walks the setup wizard's five steps with its next and back buttons, checking each step's title.
 * The phone step saves the name and phone typed into the step's fields when next is pressed. The
 * last step's button reads as finish, and wizardDone is expected to become true only when it is
 * pressed, which also finishes the activity. A separate test checks that the skip link ends the
 * wizard at once.
 */
package com.ixririx.app.ui

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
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

@RunWith(RobolectricTestRunner::class)
class SetupWizardActivityTest {

    private val store = AppStore(RuntimeEnvironment.getApplication())

    @Test
    fun fiveStepsSaveThePhoneAndFinish() {
        val wizard = Robolectric.buildActivity(SetupWizardActivity::class.java).setup().get()
        val next = wizard.findViewById<Button>(R.id.wiz_next)
        val title = wizard.findViewById<TextView>(R.id.wiz_title)
        assertEquals("打开守护权限", title.text)
        next.performClick()
        assertEquals("让守护一直在", title.text)
        // The back button returns to the first step, which shows that steps can be revisited.
        wizard.findViewById<Button>(R.id.wiz_prev).performClick()
        assertEquals("打开守护权限", title.text)
        // Two more presses move from step 1 to step 3, the phone step.
        next.performClick()
        next.performClick()

        assertEquals("填上您的电话", title.text)
        // The step's fields are taken in view order from the direct children of wiz_body: the
        // first is the name and the second the phone.
        val fields = wizard.findViewById<LinearLayout>(R.id.wiz_body).let { body ->
            (0 until body.childCount).map(body::getChildAt).filterIsInstance<EditText>()
        }
        fields[0].setText("儿子")
        fields[1].setText("138-0000-0000")
        // Pressing next is what saves the fields; the dashes in 138-0000-0000 are expected to be
        // stripped to 13800000000.
        next.performClick()
        assertEquals("儿子", store.familyName)
        assertEquals("13800000000", store.familyPhone)

        assertEquals("录一段您的声音", title.text)
        next.performClick()
        assertEquals("测试一下", title.text)
        assertEquals("完成", next.text)
        // The wizard is not marked done until the last step's button is pressed.
        assertFalse(store.wizardDone)
        next.performClick()
        assertTrue(store.wizardDone)
        assertTrue(wizard.isFinishing)
    }

    @Test
    fun skipEndsTheWizard() {
        val wizard = Robolectric.buildActivity(SetupWizardActivity::class.java).setup().get()
        // Skipping from the first step is expected to mark the wizard done and finish it, just as
        // completing it does.
        wizard.findViewById<TextView>(R.id.wiz_skip).performClick()
        assertTrue(store.wizardDone)
        assertTrue(wizard.isFinishing)
    }
}
