package com.ixririx.app.policy

/**
 * 极简 KV 存储抽象，保持 policy 包零 Android 依赖。
 * putString 传 null 表示删除该 key。
 */
interface KeyValueStore {
    /**
     * Null means absent. The policy reads null as zero or as the default.
     */
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
}
