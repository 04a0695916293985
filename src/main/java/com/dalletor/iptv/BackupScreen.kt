/*
 * Builds the backup screen and runs its two flows through the system document pickers. Creating a
 * backup checks the password pair, lets the user pick a target file, then seals a capture of the
 * store on the Default dispatcher and writes it on IO. Restoring reads the picked file up to a
 * size bound, asks for the password, decrypts and parses the file, asks for confirmation, then
 * applies the snapshot and recreates the activity. DocumentPickers keeps one pending callback that
 * all its launchers share, so only the most recent pick receives a result, and every outcome ends
 * in backupDone.
 */
package com.dalletor.iptv

import android.content.ActivityNotFoundException
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.security.GeneralSecurityException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The system document pickers (backup, diagnostics export, recording folder, subtitle file); MainActivity registers them in onCreate. */
class DocumentPickers(activity: MainActivity) {
    /**
     * The action waiting for the next picker result; starting a second pick before the first
     * returns replaces it, so the earlier action never runs.
     */
    private var pending: ((Uri) -> Unit)? = null
    // A cancelled picker gives null and drops the pending action.
    private val done = ActivityResultCallback<Uri?> { uri -> val then = pending; pending = null; if (uri != null) then?.invoke(uri) }
    /**
     * All three launchers share the done callback, and registration happens in the constructor, so
     * this object must be built before the activity reaches STARTED, as AndroidX requires.
     */
    val create: ActivityResultLauncher<String> = activity.registerForActivityResult(ActivityResultContracts.CreateDocument(), done)
    val open: ActivityResultLauncher<Array<String>> = activity.registerForActivityResult(ActivityResultContracts.OpenDocument(), done)
    val folder: ActivityResultLauncher<Uri?> = activity.registerForActivityResult(ActivityResultContracts.OpenDocumentTree(), done)

    /** Starts [launcher] and hands the picked document to [then]; without a picker, [unavailable] is shown. */
    fun <I> pick(activity: MainActivity, launcher: ActivityResultLauncher<I>, input: I, unavailable: Int, then: (Uri) -> Unit) {
        // Set before launching so the result callback can find it; a missing picker resets it, so
        // a later result cannot run this action.
        pending = then
        try { launcher.launch(input) } catch (error: ActivityNotFoundException) { pending = null; activity.status(activity.t(unavailable)) }
    }
}

/** The backup screen: an encrypted backup to a picked file, and its restore. */
fun MainActivity.backupMenu() {
    val screen = panel(t(R.string.backup_title))
    screen.addView(TvUi.text(this, t(R.string.backup_intro), 15f))
    screen.addView(TvUi.text(this, t(R.string.backup_exclusions), 13f))
    val password = TvFormUi.input(this, t(R.string.backup_password), secret = true)
    val repeat = TvFormUi.input(this, t(R.string.backup_repeat), secret = true)
    TvFormUi.labeled(screen, t(R.string.backup_password), password)
    TvFormUi.labeled(screen, t(R.string.backup_repeat), repeat)
    screen.addView(TvUi.text(this, t(R.string.backup_password_note), 13f))
    val state = TvUi.text(this, "", 14f)
    val create = btn(t(R.string.backup_create)) { createBackup(password, repeat, state) } as Button
    val restore = btn(t(R.string.backup_restore)) { restoreBackup(state) } as Button
    // Both buttons are added disabled and are enabled, if at all, only by EnableBackupAction
    // running in the lifecycle scope.
    listOf(create, restore).forEach { button ->
        button.isEnabled = false
        screen.addView(button)
        lifecycleScope.launch { EnableBackupAction(this@backupMenu, button)() }
    }
    screen.addView(state)
    // An interrupted restore is rolled back from its journal before anything else.
    if (runCatching { BackupStore(this, prefs).recover() }.getOrDefault(false)) state.text = t(R.string.backup_recovery_required)
}

private fun MainActivity.createBackup(password: EditText, repeat: EditText, state: TextView) {
    // A CharArray rather than a String, so the sealing step can overwrite it with spaces once it
    // is done.
    val secret = password.text.toString().toCharArray()
    // A weak password and a mismatched repeat get the same note, shown both on the screen and in
    // the status line.
    if (!BackupCrypto.validPassword(secret) || password.text.toString() != repeat.text.toString()) {
        state.text = t(R.string.backup_password_note)
        return status(t(R.string.backup_password_note))
    }
    // Locale.ROOT keeps the date digits ASCII whatever the device locale, giving a name such as
    // backup-YYYYMMDD.bin; the user can still rename it in the picker.
    val name = "backup-" + SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date()) + ".bin"
    pickers.pick(this, pickers.create, name, R.string.backup_picker_unavailable) { uri ->
        lifecycleScope.launch {
            state.text = t(R.string.backup_encrypting)
            val sealed = withContext(Dispatchers.Default) {
                // The password is blanked inside also, so it is overwritten whether capture or
                // sealing succeeds or throws.
                runCatching { BackupCrypto.seal(BackupStore(this@createBackup, prefs).capture().bytes(), secret) }.also { secret.fill(' ') }
            }.getOrElse { return@launch backupDone(state, R.string.backup_operation_failed) }
            state.text = t(R.string.backup_saving)
            val written = withContext(Dispatchers.IO) {
                // Mode "wt" truncates an existing file, so an older, longer backup leaves no
                // trailing bytes; a null stream fails at !! and is reported as a write failure.
                runCatching { contentResolver.openOutputStream(uri, "wt")!!.use { it.write(sealed) } }.isSuccess
            }
            backupDone(state, if (written) R.string.backup_saved else R.string.backup_write_failed)
        }
    }
}

private fun MainActivity.restoreBackup(state: TextView) =
    pickers.pick(this, pickers.open, arrayOf("*/*"), R.string.backup_picker_unavailable) { uri ->
        lifecycleScope.launch {
            state.text = t(R.string.backup_reading)
            // Larger than any backup, unreadable or empty: not a backup.
            val file = withContext(Dispatchers.IO) {
                runCatching { contentResolver.openInputStream(uri)!!.use { BoundedInputStream(it, BackupCrypto.MAX_FILE.toLong()).readBytes() } }.getOrNull()
            } ?: return@launch backupDone(state, R.string.backup_invalid)
            // The password is asked for only after the file has been read, so a missing or
            // oversized file never reaches the dialog.
            val input = TvFormUi.input(this@restoreBackup, t(R.string.backup_password), secret = true)
            AlertDialog.Builder(this@restoreBackup).setTitle(t(R.string.backup_password)).setView(input)
                .setPositiveButton(t(R.string.backup_continue)) { _, _ -> decryptBackup(file, input.text.toString().toCharArray(), state) }
                .setNegativeButton(t(R.string.cancel), null).show()
        }
    }

private fun MainActivity.decryptBackup(file: ByteArray, password: CharArray, state: TextView) {
    lifecycleScope.launch {
        state.text = t(R.string.backup_decrypting)
        val result = withContext(Dispatchers.Default) {
            try {
                // A wrong password fails the GCM tag; a bad header or document is not a backup.
                BackupDocument.parse(BackupCrypto.open(file, password))
            } catch (error: GeneralSecurityException) { R.string.backup_password_invalid
            } catch (error: Exception) { if (BackupCrypto.validPassword(password)) R.string.backup_invalid else R.string.backup_password_invalid
            } finally { password.fill(' ') }
        }
        // Every non-Snapshot result is one of the resource ids from the catch blocks, so the cast
        // holds.
        if (result !is BackupDocument.Snapshot) return@launch backupDone(state, result as Int)
        state.text = t(R.string.backup_confirm)
        AlertDialog.Builder(this@decryptBackup).setTitle(t(R.string.backup_restore)).setMessage(t(R.string.backup_confirm))
            .setPositiveButton(t(R.string.backup_restore_now)) { _, _ -> applyBackup(result, state) }
            .setNegativeButton(t(R.string.cancel), null).show()
    }
}

private fun MainActivity.applyBackup(snapshot: BackupDocument.Snapshot, state: TextView) {
    lifecycleScope.launch {
        state.text = t(R.string.backup_restoring)
        val failure = withContext(Dispatchers.IO) {
            // null means success; any failure becomes the message to show.
            try { BackupStore(this@applyBackup, prefs).restore(snapshot); null }
            catch (error: BackupTransaction.Failure) { if (error.rolledBack) R.string.backup_restore_rolled_back else R.string.backup_recovery_required }
            catch (error: Exception) { R.string.backup_operation_failed }
        }
        if (failure != null) return@launch backupDone(state, failure)
        // Sources are reread from the restored store before the message is chosen: an empty list
        // means nothing needs refreshing.
        sources = playlistStore.read()
        backupDone(state, if (sources.isEmpty()) R.string.backup_restored else R.string.backup_refresh_needed)
        // Style, language and the other restored settings are read when the activity starts.
        recreate()
    }
}

private fun MainActivity.backupDone(state: TextView, message: Int) {
    state.text = t(message)
    status(t(message))
}
