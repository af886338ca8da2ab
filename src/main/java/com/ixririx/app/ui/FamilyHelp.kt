package com.ixririx.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixririx.app.data.AlertRecord
import com.ixririx.app.data.AppStore

/** 找家人帮忙：打电话给孩子，或把提醒内容发给孩子。 */
object FamilyHelp {

    /** 一条提醒的文字版，发给家人看。 */
    fun summary(r: AlertRecord): String =
        "【爸妈守护·${r.level.label}】${r.categoryTitle}\n" +
            "${AppStore.formatTime(r.time)} · ${r.appName}\n" +
            "${r.explanation}\n${r.advice}"

    /** 用系统分享把文字发出去。 */
    fun share(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        start(context, Intent.createChooser(send, "发给家人"))
    }

    /** 拨打孩子的电话。 */
    fun dial(context: Context, phone: String) {
        start(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    /** 问问孩子：存了电话就拨号；没存就把这条提醒分享出去。 */
    fun askFamily(context: Context, store: AppStore, record: AlertRecord) {
        if (store.familyPhone.isNotEmpty()) dial(context, store.familyPhone) else share(context, summary(record))
    }

    private fun start(context: Context, intent: Intent) {
        // The guard service has no task of its own to start an activity in.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
