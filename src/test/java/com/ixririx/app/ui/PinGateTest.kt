/*
 * Tests for the PIN that guards the family settings. On the settings screen, a PIN button sets a
 * four-digit PIN through a dialog and clears it with a second press. On the home screen, the
 * settings link opens directly without a PIN and otherwise only after the right PIN. answer fills
 * and confirms whichever dialog is shown last, then runs the posted main-thread work.
 */
package com.ixririx.app.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixririx.app.R
import com.ixririx.app.data.AppStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PinGateTest {

    private val store = AppStore(RuntimeEnvironment.getApplication())

    /**
     * Types into the newest dialog's input, presses its positive button, then idles the main
     * looper so that posted work such as toasts and activity starts runs before the checks.
     */
    private fun answer(pin: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editIn(dialog.window!!.decorView)!!.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search for the first EditText inside a view, or null when there is none.
     */
    private fun editIn(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editIn(g.getChildAt(it)) } }

    @Test
    fun setsAFourDigitPinFromTheSettingsAndClearsIt() {
        val screen = Robolectric.buildActivity(FamilySettingsActivity::class.java).setup().get()
        val pinButton = screen.findViewById<Button>(R.id.btn_pin)
        pinButton.performClick()
        // "12" is too short, so no PIN is stored; pinAsked is still expected to become true.
        answer("12")
        assertEquals("", store.pin)
        assertTrue(store.pinAsked)

        pinButton.performClick()
        answer("1234")
        assertEquals("1234", store.pin)
        assertEquals("已设置 4 位密码。", screen.findViewById<TextView>(R.id.pin_status).text)
        assertEquals("清除密码", pinButton.text)

        // With a PIN set, the same button clears it at once without a dialog, so answer is not
        // called.
        pinButton.performClick()
        assertEquals("", store.pin)
        assertEquals("设置密码", pinButton.text)
    }

    @Test
    fun theSettingsLinkOnTheHomeOpensOnlyWithTheRightPin() {
        store.wizardDone = true
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val link = home.findViewById<TextView>(R.id.elder_family_link)
        // With no PIN stored, the link opens family settings directly.
        link.performClick()
        assertEquals(FamilySettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        store.pin = "1234"
        link.performClick()
        // A wrong PIN starts nothing and only shows a toast; the right one then opens settings.
        answer("0000")
        assertNull(shadowOf(home).nextStartedActivity)
        assertEquals("密码不对", ShadowToast.getTextOfLatestToast())
        link.performClick()
        answer("1234")
        assertEquals(FamilySettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
