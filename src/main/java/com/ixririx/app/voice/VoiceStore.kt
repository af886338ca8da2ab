/*
 * Keeps voice recordings as "<key>.m4a" under a "voice" folder in the app's files directory, which
 * is created on construction. has treats empty files as absent. Because of that, resolve never
 * picks a zero-length file: it prefers the category file, then "general", else returns null. The
 * companion holds the general key, the 8000 ms recording limit that VoiceRecorder uses, and the
 * fixed slots with titles and scripts.
 */
package com.ixririx.app.voice

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File

/**
 * 提示音存放与解析（filesDir/voice/）：
 *   general.m4a —— 通用录音，所有提示都能用
 *   <CATEGORY>.m4a —— 针对某类风险（FAKE_PRIZE、TRANSFER…）的专属录音
 * 播放时：该分类有专属 → 用专属；否则用通用；都没有 → 返回 null。
 */
class VoiceStore(context: Context) {

    private val dir = File(context.applicationContext.filesDir, "voice").apply { mkdirs() }

    fun file(key: String): File = File(dir, "$key.m4a")

    fun has(key: String): Boolean {
        val f = file(key)
        return f.exists() && f.length() > 0
    }

    fun delete(key: String) {
        file(key).delete()
    }

    /** 给定分类 key（可为空/未知）返回应播放的文件，或 null（回退 TTS）。 */
    fun resolve(categoryKey: String?): File? {
        // For example, resolve("TRANSFER") with only general.m4a present returns general; null or
        // blank keys go straight to general.
        if (!categoryKey.isNullOrBlank() && has(categoryKey)) return file(categoryKey)
        if (has(GENERAL)) return file(GENERAL)
        return null
    }

    /** 录音条目及其示范话术。 */
    data class Slot(val key: String, val title: String, val script: String)

    /** 录音时长（秒，四舍五入，至少 1）；无录音或读取失败返回 0。 */
    fun durationSec(key: String): Int {
        if (!has(key)) return 0
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(file(key).absolutePath)
            // Rounds to the nearest second: 1499 ms gives 1, 1500 gives 2, and anything below 500,
            // including missing metadata read as 0, is raised to 1.
            val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            ((ms + 500) / 1000).toInt().coerceAtLeast(1)
        } catch (_: Exception) {
            0
        } finally {
            try { r.release() } catch (_: Exception) {}
        }
    }

    companion object {
        const val GENERAL = "general"
        const val MAX_MS = 8000

        val GENERAL_SLOT =
            Slot(GENERAL, "通用录音（所有提醒都用）", "爸/妈，这个是骗人的，千万别点，先退出来，给我打个电话。")

        /** 分类专属录音槽。 */
        val CATEGORY_SLOTS: List<Slot> = listOf(
            Slot("FAKE_PRIZE", "中奖领钱", "爸/妈，中奖领钱都是骗人的，别点！"),
            Slot("FAKE_OFFICIAL", "假补贴/养老金", "爸/妈，政府发补贴不会让你点链接，别信！"),
            Slot("INDUCED_DOWNLOAD", "诱导下载", "爸/妈，别下载这个软件，会被骗钱的！"),
            Slot("AUTO_RENEW", "自动扣费", "爸/妈，这个会每个月自动扣钱，别开通！"),
            Slot("FAKE_SERVICE", "假客服", "爸/妈，客服要验证码的都是骗子，挂掉！"),
            Slot("TRANSFER", "转账汇款", "爸/妈，千万别转钱，先给我打电话！"),
        )
    }
}
