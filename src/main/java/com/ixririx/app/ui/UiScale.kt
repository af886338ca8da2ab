/*
 * Caps font scaling: wrap returns the base context unchanged at or below 1.3, and otherwise
 * returns a copy configured with exactly 1.3.
 */
package com.ixririx.app.ui

import android.content.Context
import android.content.res.Configuration

/**
 * 系统字体缩放封顶 1.3：不超过 1.3 的原样保留，超过 1.3 的压到 1.3。
 */
object UiScale {
    const val MAX_FONT_SCALE = 1.3f

    fun wrap(base: Context): Context {
        val cfg = base.resources.configuration
        if (cfg.fontScale <= MAX_FONT_SCALE) return base
        val c = Configuration(cfg)
        c.fontScale = MAX_FONT_SCALE
        return base.createConfigurationContext(c)
    }
}
