/*
 * Keeps KeyValueStore entries in a plain HashMap, where putting null removes the key.
 */
package com.ixririx.app.policy

/** 内存实现（供单测/非 Android 使用）。 */
class InMemoryKeyValueStore : KeyValueStore {
    private val map = HashMap<String, String>()
    override fun getString(key: String): String? = map[key]
    override fun putString(key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = value
    }
}
