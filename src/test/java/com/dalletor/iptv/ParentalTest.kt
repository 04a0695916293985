/*
 * Exercises the parental PIN through MainActivity's parental menu and its PIN dialogs. Each test
 * locks ParentalSession and launches a settled activity. enter() fills the latest dialog's fields
 * in order, submits, waits until the submit button is enabled again and returns the pin_info note.
 * The tests cover setting and changing a PIN, unlocking and locking, and the wait after
 * ParentalPinPolicy.MAX_FAILURES wrong tries, which a new activity keeps. They also cover an adult
 * item in a catalogue section that stays hidden until the PIN unlocks it or hiding is switched
 * off.
 */
package com.dalletor.iptv

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalletor.iptv.MainActivity.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class ParentalTest {
    private fun start(): MainActivity {
        // ParentalSession is reached without an instance, so its state is reset before each launch
        // rather than left to a new activity.
        ParentalSession.lock()
        return Screens.launch()
    }

    private fun click(activity: MainActivity, label: Int) {
        Screens.find(activity.root!!, activity.getString(label)).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Types [pins] into the open PIN dialog and presses its main button; returns the dialog's note once the check ended. */
    private fun enter(vararg pins: String): String {
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // zip stops at the shorter list, so passing fewer pins than there are fields leaves the
        // remaining fields untouched.
        Screens.all(dialog.window!!.decorView).filterIsInstance<EditText>().zip(pins).forEach { (field, pin) -> field.setText(pin) }
        val info = dialog.window!!.decorView.findViewWithTag<TextView>("pin_info")
        val submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        submit.performClick()
        // The button is enabled again once the check has ended; reading the note earlier could
        // return the previous text.
        Screens.await { submit.isEnabled }
        return info.text.toString()
    }

    /** Waits for the "PIN saved" notice and closes it. */
    private fun closeNotice() {
        // The saved-PIN notice is told apart from a PIN dialog by having no EditText.
        Screens.await { ShadowDialog.getLatestDialog().let { it.isShowing && Screens.all(it.window!!.decorView).none { view -> view is EditText } } }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aPinSetAndChangedOnTheScreenUnlocksWithItsDigitsOnly() {
        val activity = start()
        activity.parentalMenu()
        click(activity, R.string.pin_setup)
        // A two-digit PIN that matches its repeat is still refused as invalid, while a four-digit
        // pair that differs is refused as a mismatch.
        assertEquals(activity.getString(R.string.pin_invalid), enter("12", "12"))
        assertEquals(activity.getString(R.string.pin_mismatch), enter("1234", "4321"))
        enter("1234", "1234")
        closeNotice()
        click(activity, R.string.pin_change)
        assertEquals(activity.getString(R.string.pin_wrong), enter("1111", "5678", "5678"))
        enter("1234", "5678", "5678")
        closeNotice()
        click(activity, R.string.pin_unlock)
        assertEquals(activity.getString(R.string.pin_wrong), enter("1234"))
        assertFalse(ParentalSession.adultVisible)
        enter("5678")
        assertTrue(ParentalSession.adultVisible)
        click(activity, R.string.pin_lock)
        assertFalse(ParentalSession.adultVisible)
    }

    @Test
    fun afterTheAllowedFailuresItWaitsEvenForTheRightPinAndAfterARestart() {
        val activity = start()
        activity.parental.setPin("1234")
        activity.parentalMenu()
        click(activity, R.string.pin_unlock)
        repeat(ParentalPinPolicy.MAX_FAILURES - 1) { assertEquals(activity.getString(R.string.pin_wrong), enter("0000")) }
        // The last allowed failure already answers with the wait note, and the right PIN entered
        // straight after gets the same note.
        assertEquals(activity.getString(R.string.pin_wait), enter("0000"))
        assertEquals(activity.getString(R.string.pin_wait), enter("1234"))
        assertFalse(ParentalSession.adultVisible)
        // A newly launched activity still makes the user wait, so the failure count outlives the
        // first activity.
        val again = start()
        again.parentalMenu()
        click(again, R.string.pin_unlock)
        assertEquals(again.getString(R.string.pin_wait), enter("1234"))
        assertFalse(ParentalSession.adultVisible)
    }

    @Test
    fun withHidingOnAnAdultItemStaysOutOfASectionUntilUnlocked() {
        val activity = start()
        activity.parental.setPin("1234")
        val source = PlaylistSource(name = "Test", type = "m3u", url = "http://127.0.0.1/list.m3u")
        activity.sources.add(source)
        activity.playlistStore.save(activity.sources)
        runBlocking(Dispatchers.IO) {
            // Two channels, the second in group XXX; the assertions below show that it is the one
            // treated as adult.
            activity.catalogue!!.replaceSource(source, listOf(Channel("News", "http://127.0.0.1/1"), Channel("Night", "http://127.0.0.1/2", group = "XXX")))
        }
        fun live(): List<String> {
            val before = activity.root
            activity.showChannels("live")
            // Waits for a new LibraryView instance, so the names are read only after showChannels
            // has rebuilt the screen.
            Screens.await { activity.root is LibraryView && activity.root !== before }
            return (activity.root as LibraryView).all.map { it.name }
        }
        assertEquals(listOf("News"), live())
        activity.parentalMenu()
        click(activity, R.string.pin_unlock)
        enter("1234")
        assertEquals(listOf("News", "Night"), live())
        // A new session hides it again, unless hiding is switched off with the PIN.
        ParentalSession.lock()
        assertEquals(listOf("News"), live())
        activity.parentalMenu()
        click(activity, R.string.hide_adult)
        // Here the PIN switches hiding off, so the lock that follows no longer hides the adult
        // item.
        enter("1234")
        ParentalSession.lock()
        assertEquals(listOf("News", "Night"), live())
    }
}
