package com.ixririx.app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.ixririx.app.R
import com.ixririx.app.data.AppStore

/**
 * 爸妈首页：大盾牌告诉他们守护开没开，一个“叫孩子帮忙”按钮。
 * 子女设置藏在最下面浅色的字里，或长按盾牌 3 秒，有密码时先输密码。
 */
class MainActivity : BaseActivity() {

    private lateinit var store: AppStore
    private val main = Handler(Looper.getMainLooper())
    private val openFamily = Runnable { openFamilySettings() }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = AppStore(this)
        // First run: the child sets the app up before the parents use it.
        if (!store.wizardDone) startActivity(Intent(this, SetupWizardActivity::class.java))

        findViewById<TextView>(R.id.elder_help).setOnClickListener {
            if (store.familyPhone.isEmpty()) {
                Toast.makeText(this, "还没存孩子的电话，请孩子在“子女设置”里填上", Toast.LENGTH_LONG).show()
            } else {
                FamilyHelp.dial(this, store.familyPhone)
            }
        }
        findViewById<TextView>(R.id.elder_family_link).setOnClickListener { openFamilySettings() }
        // Holding the shield for 3 s opens the settings; lifting the finger earlier cancels it.
        findViewById<ImageView>(R.id.elder_shield).setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> main.postDelayed(openFamily, HOLD_MS)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> main.removeCallbacks(openFamily)
            }
            true
        }
    }

    override fun onResume() {
        super.onResume()
        val on = GuardStatus.isEnabled(this)
        findViewById<ImageView>(R.id.elder_shield)
            .setImageResource(if (on) R.drawable.shield_happy else R.drawable.shield_sleep)
        findViewById<TextView>(R.id.elder_title).text = if (on) "守护已开启" else "守护还没开启"
        findViewById<TextView>(R.id.elder_message).text =
            if (on) "遇到骗人的页面，会马上提醒您。" else "请孩子帮忙打开守护。"
    }

    override fun onPause() {
        main.removeCallbacks(openFamily)
        super.onPause()
    }

    private fun openFamilySettings() {
        PinGate.check(this, store) { startActivity(Intent(this, FamilySettingsActivity::class.java)) }
    }

    companion object {
        private const val HOLD_MS = 3000L
    }
}
