package com.dalletor.iptv

import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val INFO = "pin_info"

/** The parental control screen: PIN setup or change, and hiding adult content. */
fun MainActivity.parentalMenu() {
    val screen = panel(t(R.string.parental_title))
    note(screen, R.string.parental_note)
    if (!parental.configured) {
        note(screen, R.string.pin_setup_note)
        screen.addView(btn(t(R.string.pin_setup)) { pinSetup { parentalMenu() } })
        return
    }
    note(screen, R.string.pin_protection_note)
    val hide = CheckBox(this).apply {
        text = t(R.string.hide_adult); isChecked = prefs.getBoolean("hide_adult", true); setTextColor(Color.WHITE)
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = TvUi.dp(context, 8) }
    }
    hide.setOnClickListener {
        // Hiding needs no PIN and locks the session; showing needs the PIN.
        if (hide.isChecked) { prefs.edit().putBoolean("hide_adult", true).apply(); ParentalSession.lock() }
        else { hide.isChecked = true; unlockAdult { prefs.edit().putBoolean("hide_adult", false).apply(); parentalMenu() } }
    }
    screen.addView(hide)
    if (parental.hidden) screen.addView(btn(t(R.string.pin_unlock)) { unlockAdult { parentalMenu() } })
    else if (ParentalSession.adultVisible) screen.addView(btn(t(R.string.pin_lock)) { ParentalSession.lock(); parentalMenu() })
    screen.addView(btn(t(R.string.pin_change)) { pinChange() })
}

/** Asks for the PIN before adult content shows or plays; [done] runs once adult content is visible for this session. */
fun MainActivity.unlockAdult(done: () -> Unit) {
    if (!parental.hidden) return done()
    val unlocked = { ParentalSession.showAdult(); done() }
    if (!parental.configured) return pinSetup(unlocked)
    val pin = pinInput(R.string.pin_code)
    pinDialog(R.string.pin_unlock, R.string.pin_enter_note, listOf(pin)) { dialog, info, submit ->
        send(dialog, pin, false, unlocked, null, info, submit, pin.text.toString())
    }
}

/** On a new installation (no PIN, no sources) asks for a PIN first; [done] runs after it, or at once otherwise. */
fun MainActivity.pinSetupOnNewInstallation(done: () -> Unit) =
    if (PlaylistOnboardingPolicy.newInstallation(parental.configured, sources.isNotEmpty())) pinSetup(done) else done()

/** Asks for a new PIN twice and saves it; [done] runs after the saved notice. */
fun MainActivity.pinSetup(done: () -> Unit) {
    val first = pinInput(R.string.pin_code)
    val second = pinInput(R.string.pin_repeat)
    pinDialog(R.string.pin_setup, R.string.pin_setup_note, listOf(first, second)) { dialog, info, submit ->
        val value = first.text.toString()
        when {
            !ParentalPinPolicy.valid(value) -> info.text = t(R.string.pin_invalid)
            second.text.toString() != value -> info.text = t(R.string.pin_mismatch)
            else -> send(dialog, first, true, done, second, info, submit, value)
        }
    }
}

private fun MainActivity.pinChange() {
    val old = pinInput(R.string.pin_code)
    val fresh = pinInput(R.string.pin_setup)
    val repeat = pinInput(R.string.pin_repeat)
    pinDialog(R.string.pin_change, R.string.pin_setup_note, listOf(old, fresh, repeat)) { _, _, _ ->
        EditFieldsAction(this, old, fresh, repeat, repeat)()
    }
}

/**
 * The change dialog's button: the new PIN in [password] and [password1] must be valid and equal,
 * then [old] is checked like an unlock and the new PIN is saved. [password2] is not read.
 */
internal fun MainActivity.changePin(old: EditText, password: EditText, password1: EditText, password2: EditText) {
    val dialog = parentalDialog ?: return
    val info = old.rootView.findViewWithTag<TextView>(INFO)
    val value = password.text.toString()
    when {
        !ParentalPinPolicy.valid(value) -> info.text = t(R.string.pin_invalid)
        password1.text.toString() != value -> info.text = t(R.string.pin_mismatch)
        else -> send(dialog, old, false, {
            lifecycleScope.launch {
                runCatching { withContext(Dispatchers.IO) { parental.setPin(value) } }
                    .onSuccess { pinSavedConfirmation { parentalMenu() } }.onFailure { status(t(R.string.pin_failed)) }
            }
        }, null, info, dialog.getButton(AlertDialog.BUTTON_POSITIVE), old.text.toString())
    }
}

fun MainActivity.pinSavedConfirmation(done: () -> Unit) {
    status(t(R.string.pin_saved))
    AlertDialog.Builder(this).setTitle(t(R.string.pin_saved)).setMessage(t(R.string.pin_saved_confirmation))
        .setPositiveButton(R.string.close, null).setOnDismissListener { done() }.show()
}

/** Locks the fields and checks or saves [value] off the main thread (submitPin). */
private fun MainActivity.send(dialog: AlertDialog, first: EditText, create: Boolean, done: () -> Unit, second: EditText?, info: TextView, submit: Button, value: String) {
    submit.isEnabled = false; first.isEnabled = false; second?.isEnabled = false
    lifecycleScope.launch { submitPin(dialog, first, create, done, second, info, submit, value) }
}

/** A PIN dialog: a note, [fields], a show/hide digits button; its main button runs [action]. */
private fun MainActivity.pinDialog(title: Int, note: Int, fields: List<EditText>, action: (AlertDialog, TextView, Button) -> Unit) {
    val info = TvUi.text(this, t(note), 14f).apply { tag = INFO; setPadding(0, 0, 0, TvUi.dp(context, 10)) }
    val box = dialogColumn(12, info, *fields.toTypedArray())
    var shown = false
    box.addView(TvUi.button(this, t(R.string.pin_visible)) {}.apply {
        setOnClickListener {
            shown = !shown
            fields.forEach { it.inputType = InputType.TYPE_CLASS_NUMBER or if (shown) 0 else InputType.TYPE_NUMBER_VARIATION_PASSWORD }
            text = t(if (shown) R.string.pin_hidden else R.string.pin_visible)
        }
    })
    val dialog = AlertDialog.Builder(this).setTitle(t(title)).setView(box)
        .setPositiveButton(t(title), null).setNegativeButton(R.string.cancel, null).create()
    // The main button keeps the dialog open until submitPin closes it.
    dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).let { submit -> submit.setOnClickListener { action(dialog, info, submit) } } }
    dialog.setOnDismissListener { if (parentalDialog === dialog) parentalDialog = null }
    parentalDialog = dialog
    dialog.show()
}

private fun MainActivity.pinInput(label: Int) = TvFormUi.input(this, t(label), secret = true).apply {
    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    filters = arrayOf(InputFilter.LengthFilter(8))
}
