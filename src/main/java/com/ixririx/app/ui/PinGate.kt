package com.ixririx.app.ui

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.ixririx.app.data.AppStore

/** 子女设置的 4 位密码：设置，以及进入前核对。 */
object PinGate {

    private fun pinField(activity: Activity) = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(4))
        textSize = 26f
        hint = "4 位数字"
    }

    /** 设置密码：4 位数字才保存；对话框关掉后执行 [onDone]。 */
    fun askSet(activity: Activity, store: AppStore, onDone: () -> Unit) {
        store.pinAsked = true
        val field = pinField(activity)
        AlertDialog.Builder(activity)
            .setTitle("设置 4 位密码")
            .setView(field)
            .setPositiveButton("保存") { _, _ ->
                val pin = field.text.toString()
                if (pin.length == 4 && pin.all { it.isDigit() }) {
                    store.pin = pin
                    Toast.makeText(activity, "密码已设置", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, "要 4 位数字，没有保存", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("取消", null)
            .setOnDismissListener { onDone() }
            .show()
    }

    /** 进入前核对：没设密码直接通过；设了就先问，对了才执行 [onPass]。 */
    fun check(activity: Activity, store: AppStore, onPass: () -> Unit) {
        if (store.pin.isEmpty()) {
            onPass()
            return
        }
        val field = pinField(activity)
        AlertDialog.Builder(activity)
            .setTitle("请输入子女设置密码")
            .setView(field)
            .setPositiveButton("确定") { _, _ ->
                if (field.text.toString() == store.pin) onPass()
                else Toast.makeText(activity, "密码不对", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
