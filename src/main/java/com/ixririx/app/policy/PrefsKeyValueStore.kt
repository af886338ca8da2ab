/*
 * Backs KeyValueStore with a private SharedPreferences file named "policy". A null put becomes a
 * removal, and each change is applied asynchronously through apply. The companion's factory builds
 * an AlertPolicy over a new store using the application context.
 */
package com.ixririx.app.policy

import android.content.Context

/** 基于 SharedPreferences 的实现。 */
class PrefsKeyValueStore(context: Context) : KeyValueStore {
    private val sp = context.applicationContext.getSharedPreferences("policy", Context.MODE_PRIVATE)
    override fun getString(key: String): String? = sp.getString(key, null)
    override fun putString(key: String, value: String?) {
        val editor = sp.edit()
        (if (value == null) editor.remove(key) else editor.putString(key, value)).apply()
    }

    companion object {
        /** 便捷工厂：构造好即用的策略。 */
        fun policy(context: Context): AlertPolicy = AlertPolicy(PrefsKeyValueStore(context))
    }
}
