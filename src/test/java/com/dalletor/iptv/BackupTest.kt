/*
 * Robolectric tests of the encrypted backup round trip, driven through backupMenu's real views.
 * Replies to the document picker go through the shadow activity, and dialogs and toasts are read
 * from Robolectric's shadows. The first test writes a backup to a picked file, then wipes the
 * secure preferences and every group named in BackupDocument.groups. It restores into a fresh
 * activity and checks that sources, favourites and a setting come back after a restart. The second
 * test checks that mismatched passwords stop before any picker opens, and that a wrong password
 * changes nothing and leaves the password dialog showing.
 */
package com.dalletor.iptv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class BackupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val password = "correct horse battery"

    private fun start(): MainActivity = Screens.launch()

    /**
     * The button is found by its label text and clicked only once it is enabled, since the screen
     * may disable buttons while work is running.
     */
    private fun MainActivity.click(id: Int) = Screens.find(root!!, getString(id)).also { Screens.await { it.isEnabled } }.performClick()

    /** Answers the document picker that the screen started with [file]. */
    private fun MainActivity.pick(action: String, file: File) {
        // Taking the next started-for-result intent consumes it; the reply carries RESULT_OK and
        // the file's uri, as a real picker would send.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun dialog(previous: android.app.Dialog? = null): AlertDialog {
        // This waits for a showing dialog other than previous, because the latest dialog may still
        // be the one just answered.
        Screens.await { ShadowDialog.getLatestDialog().let { it !== previous && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun awaitToast(id: Int) = Screens.await { ShadowToast.showedToast(app.getString(id)) }

    /** Opens the backup file on a fresh screen, types [secret] and returns the dialog that follows. */
    private fun MainActivity.restore(file: File, secret: String): AlertDialog {
        backupMenu()
        click(R.string.backup_restore)
        pick(Intent.ACTION_OPEN_DOCUMENT, file)
        val ask = dialog()
        // The password dialog must hold exactly one text field; single() fails the test otherwise.
        Screens.all(ask.window!!.decorView).filterIsInstance<EditText>().single().setText(secret)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return ask
    }

    private fun clearApp() {
        // commit writes synchronously, so the next activity starts with no sources and no group
        // settings.
        MainActivity.securePreferences(app).edit().clear().commit()
        BackupDocument.groups.keys.forEach { app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
    }

    @Test
    fun aBackupWrittenToAPickedFileRestoresSourcesFavouritesAndSettingsIntoAClearedApp() {
        val activity = start()
        val source = PlaylistSource(name = "Home", type = "m3u", url = "http://127.0.0.1:9/list.m3u")
        activity.playlistStore.save(listOf(source))
        activity.toggleFavorite(MainActivity.Channel("News", "http://127.0.0.1:9/news.ts", sourceId = source.id))
        app.getSharedPreferences("smartbuffer", Context.MODE_PRIVATE).edit().putString("mode", "STABLE").commit()
        val file = File(app.cacheDir, "picked.bin")

        activity.backupMenu()
        // Both the password field and its repeat get the same text.
        Screens.all(activity.root!!).filterIsInstance<EditText>().forEach { it.setText(password) }
        activity.click(R.string.backup_create)
        activity.pick(Intent.ACTION_CREATE_DOCUMENT, file)
        awaitToast(R.string.backup_saved)
        // The first 8 bytes of the written file, read as ASCII, must equal this header.
        assertEquals("CHBKP001", file.readBytes().copyOf(8).toString(Charsets.US_ASCII))

        clearApp()
        val fresh = start()
        assertEquals(0, fresh.sources.size)
        val ask = fresh.restore(file, password)
        // A second dialog follows the password dialog, and only confirming it applies the backup.
        dialog(ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitToast(R.string.backup_refresh_needed)

        // Restored data is checked on a newly started activity, not on the one that ran the
        // restore.
        val restarted = start()
        assertEquals(listOf(source), restarted.sources)
        assertEquals(listOf("News"), restarted.favorites().map { it.name })
        assertEquals("STABLE", app.getSharedPreferences("smartbuffer", Context.MODE_PRIVATE).getString("mode", null))
    }

    @Test
    fun aWrongPasswordOrAMismatchedRepeatIsRefusedAndChangesNothing() {
        val activity = start()
        activity.backupMenu()
        val (first, second) = Screens.all(activity.root!!).filterIsInstance<EditText>()
        // The repeat differs from the password only by a trailing "!".
        first.setText(password); second.setText("$password!")
        activity.click(R.string.backup_create)
        assertEquals(app.getString(R.string.backup_password_note), ShadowToast.getTextOfLatestToast())
        // A null here shows that no document picker was started.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // This backup is sealed directly from the current state before "Kept" is saved, so a
        // wrongly accepted restore would change the prefs compared below.
        val file = File(app.cacheDir, "other.bin").apply { writeBytes(BackupCrypto.seal(BackupStore(app, activity.prefs).capture().bytes(), password.toCharArray())) }
        activity.playlistStore.save(listOf(PlaylistSource(name = "Kept", type = "m3u", url = "http://127.0.0.1:9/kept.m3u")))
        val before = activity.prefs.all
        val ask = activity.restore(file, "wrong password here")
        awaitToast(R.string.backup_password_invalid)
        // The password dialog is still the latest one, so no confirmation dialog followed.
        assertEquals(ask, ShadowDialog.getLatestDialog())
        assertEquals(before, activity.prefs.all)
    }
}
