/*
 * Checks behaviour shared by the app's screens and the RomGuide keep-alive helpers. Any activity
 * built here is expected to clamp the system font scale to UiScale.MAX_FONT_SCALE and leave
 * smaller scales alone. RomGuide is checked for opening the battery-optimization request for this
 * package, the app details screen, or a manufacturer-specific autostart screen chosen by
 * Build.MANUFACTURER. It is also checked for reporting the battery exemption read from
 * PowerManager.
 */
package com.ixririx.app.ui

import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import com.ixririx.app.service.GuardAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun everyScreenCapsTheFontScale() {
        // 2.0 is expected to exceed the cap, so the built screen reports the cap; 1.2 is expected
        // to be below it and pass through unchanged.
        RuntimeEnvironment.setFontScale(2.0f)
        val screen = Robolectric.buildActivity(AppAlertsActivity::class.java).setup().get()
        assertEquals(UiScale.MAX_FONT_SCALE, screen.resources.configuration.fontScale, 0.001f)
        RuntimeEnvironment.setFontScale(1.2f)
        val normal = Robolectric.buildActivity(AppAlertsActivity::class.java).setup().get()
        assertEquals(1.2f, normal.resources.configuration.fontScale, 0.001f)
    }

    @Test
    fun keepAliveGuideOpensTheRightSettings() {
        val screen = Robolectric.buildActivity(AppAlertsActivity::class.java).setup().get()
        RomGuide.openBattery(screen)
        val battery = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The request names this app through a package: URI, which the settings screen needs in
        // order to know which app to exempt.
        assertEquals("package:com.ixririx.app", battery.dataString)

        RomGuide.openAutostart(screen)
        // With Robolectric's default manufacturer, the autostart guide falls back to the generic
        // app details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        // Changing the manufacturer changes both the guide text's prefix and the autostart target;
        // the generic case above runs first so that both branches are covered.
        ShadowBuild.setManufacturer("Xiaomi")
        assertTrue(RomGuide.guideText().startsWith("小米/红米"))
        RomGuide.openAutostart(screen)
        assertEquals(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            shadowOf(screen).nextStartedActivity.component)

        // The check is expected to stay false until the shadow PowerManager marks this package as
        // exempt.
        assertFalse(RomGuide.isIgnoringBattery(screen))
        val power = screen.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations(screen.packageName, true)
        assertTrue(RomGuide.isIgnoringBattery(screen))
    }
}
