/*
 * Tests for the general voice slot on the family settings screen. That slot's record, play and
 * delete buttons are found in view order. Recording is driven by pressing record twice around an
 * advance of the main looper clock, with bytes written into the slot's ".tmp" file as the
 * in-progress take. A long enough take is kept as the general file and deleted after a
 * confirmation dialog; a short one is dropped. Recording is expected to start only once the
 * microphone permission is granted.
 */
package com.ixririx.app.ui

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.ixririx.app.R
import com.ixririx.app.voice.VoiceStore
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoicePanelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val voices = VoiceStore(app)
    /**
     * The saved take for the general slot; the in-progress take is expected at the same path with
     * ".tmp" appended.
     */
    private val general = voices.file(VoiceStore.GENERAL)

    /**
     * Collects every Button under v, depth-first in view order, so the slot's buttons come back as
     * record, play, delete.
     */
    private fun buttons(v: View): List<Button> = when (v) {
        is Button -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun panel(): List<Button> {
        val screen = Robolectric.buildActivity(FamilySettingsActivity::class.java).setup().get()
        // Record, play, delete of the general slot.
        return buttons(screen.findViewById(R.id.voice_general))
    }

    /** Robolectric's MediaRecorder writes nothing, so the test speaks into the take for it. */
    private fun record(ms: Long, rec: Button) {
        // The first press starts recording.
        rec.performClick()
        // 512 non-zero bytes make the take non-empty, so only its length in time decides whether
        // it is kept.
        File(general.parentFile, general.name + ".tmp").writeBytes(ByteArray(512) { 1 })
        // Advancing the main looper by ms moves the clock the screen measures the take's length
        // with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The second press stops recording, and the screen keeps or drops the take.
        rec.performClick()
    }

    @Test
    fun recordsKeepsPlaysAndDeletesTheGeneralTake() {
        // Granting the permission up front lets the first press start recording without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (rec, play, del) = panel()
        assertFalse(play.isEnabled)
        record(1000, rec)
        assertTrue(voices.has(VoiceStore.GENERAL))
        assertTrue(play.isEnabled && del.isEnabled)
        assertEquals("重新录", rec.text)
        // A category with no take of its own resolves to the general file.
        assertEquals(general, voices.resolve("TRANSFER"))

        // Deleting asks for confirmation first; the positive button confirms, and idling lets the
        // deletion and button refresh run.
        del.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(voices.has(VoiceStore.GENERAL))
        assertFalse(play.isEnabled)
    }

    @Test
    fun aTakeUnderSevenTenthsOfASecondIsDropped() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (rec) = panel()
        // A 500 ms take is below the 700 ms minimum, so neither the saved file nor the temporary
        // file remains.
        record(500, rec)
        assertFalse(voices.has(VoiceStore.GENERAL))
        assertFalse(File(general.parentFile, general.name + ".tmp").exists())
    }

    /** The record button after the user answered the microphone question. */
    private fun answerMic(result: Int): Button {
        val screen = Robolectric.buildActivity(FamilySettingsActivity::class.java).setup().get()
        val rec = buttons(screen.findViewById(R.id.voice_general))[0]
        rec.performClick()
        // Robolectric records the permission request instead of showing a prompt, so the request
        // code and permissions are read back here.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The shadow grant is set before the result is delivered, so any permission check the
        // screen makes afterwards agrees with the result.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The result has to be delivered by hand, because Robolectric does not call back on its
        // own.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        return rec
    }

    @Test
    fun recordingStartsOnlyOnceTheMicrophoneIsGranted() {
        // When the permission is denied, the button keeps its idle label, a toast explains why,
        // and no temporary take is created.
        assertEquals("录音", answerMic(PackageManager.PERMISSION_DENIED).text)
        assertEquals("没有麦克风权限，录不了音", ShadowToast.getTextOfLatestToast())
        assertFalse(File(general.parentFile, general.name + ".tmp").exists())
        // When the permission is granted, recording starts from the stored press, and the label
        // switches to the stop text.
        assertEquals("停止", answerMic(PackageManager.PERMISSION_GRANTED).text)
    }
}
