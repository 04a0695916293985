/*
 * Drives MainActivity through a refused licence. At start it waits for the trial-expired dialog
 * and checks that the status line shows the same refusal. It then goes back to the account screen,
 * submits a made-up key and then an empty key, and checks the refusal shown for each once the
 * activate button is enabled again. Finally it calls play() from home and checks that no player
 * view opens while the status still reads trial expired.
 */
package com.dalletor.iptv

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Needs the vendor stand-in (stubs/vendor/run.sh start): it refuses the trial and every key. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class LicenseFormTest {
    @Test
    fun startShowsTheTrialRefusalAndTheAccountScreenShowsEachActivationRefusal() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
        // True only when the root shows the license_status text formatted with the given message,
        // so a bare copy of the message elsewhere does not count.
        fun shows(id: Int) = Screens.texts(activity.root!!).contains(text(R.string.license_status, text(id)))
        Screens.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Screens.texts(notice.window!!.decorView).contains(text(R.string.trial_expired)))
        assertTrue(shows(R.string.trial_expired))
        notice.dismiss()

        activity.onBackPressedDispatcher.onBackPressed()
        Screens.find(activity.root!!, text(R.string.account)).performClick()
        val form = activity.root!!
        val key = Screens.all(form).filterIsInstance<EditText>().single()
        Screens.await { Screens.texts(form).contains(text(R.string.activate_license)) }
        val activate = Screens.find(form, text(R.string.activate_license))
        key.setText("ABCD-EFGH-IJKL")
        activate.performClick()
        // Waiting for the button to be enabled again means the activation request has ended before
        // its message is read.
        Screens.await { activate.isEnabled && shows(R.string.license_invalid) }
        key.setText("")
        activate.performClick()
        Screens.await { activate.isEnabled && shows(R.string.phone_license_required) }

        // The playback gate: no licence, so play() opens this form instead of the player.
        activity.home()
        activity.play(MainActivity.Channel("News", "http://127.0.0.1:9/news.ts"))
        assertTrue(activity.playerView == null && shows(R.string.trial_expired))
    }
}
