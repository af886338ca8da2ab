/*
 * Tests for the elder-facing home screen. A fresh store redirects to the setup wizard. With the
 * wizard done, the home screen is expected to show the off-state shield and title, dial the family
 * phone from the help link, and open family settings after the shield is held for three seconds.
 * home marks the wizard done before building the screen so that the redirect is skipped.
 */
package com.ixririx.app.ui

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import com.ixririx.app.R
import com.ixririx.app.data.AppStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val store = AppStore(RuntimeEnvironment.getApplication())

    private fun home(): MainActivity {
        // This must be set before the activity is built, because the first test shows that a fresh
        // store sends the screen to the wizard at setup.
        store.wizardDone = true
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun aFreshInstallOpensTheWizard() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(SetupWizardActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun showsThatGuardingIsOff() {
        val home = home()
        // Null here proves that no wizard redirect happened.
        assertNull(shadowOf(home).nextStartedActivity)
        val shield = home.findViewById<ImageView>(R.id.elder_shield)
        // createdFromResId tells which drawable resource the shield shows, here the off-state one.
        assertEquals(R.drawable.shield_sleep, shadowOf(shield.drawable).createdFromResId)
        assertEquals("守护还没开启", home.findViewById<TextView>(R.id.elder_title).text)
    }

    @Test
    fun helpCallsTheFamily() {
        store.familyPhone = "13800000000"
        val home = home()
        home.findViewById<TextView>(R.id.elder_help).performClick()
        val call = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:13800000000", call.dataString)
    }

    @Test
    fun holdingTheShieldThreeSecondsOpensTheSettings() {
        val home = home()
        val shield = home.findViewById<ImageView>(R.id.elder_shield)
        // Event times come from uptimeMillis so that they line up with the paused main looper's
        // clock that idleFor advances.
        val t = SystemClock.uptimeMillis()
        shield.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Only ACTION_DOWN is sent, so the press stays held; at 2900 ms nothing has opened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(home).nextStartedActivity)
        // The extra 100 ms reaches 3000 ms in total, and the delayed launch of family settings is
        // expected to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(FamilySettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
