/*
 * Simulates a phone sending setup data to the TV through the local pairing server. The test opens
 * the playlist setup and reads the pairing address from the phone dialog. It posts an m3u entry
 * that points at a Provider playlist, confirms it, and checks both the stored source and the
 * loaded summary. It then opens the licence form and posts a licence key, which must appear in the
 * form's key field. Provider is closed after each test.
 */
package com.dalletor.iptv

import androidx.appcompat.app.AlertDialog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PhoneSetupTest {
    private val provider = Provider()

    @After fun stop() = provider.close()

    @Test
    fun aPlaylistPostedFromThePhoneIsAddedAndLoaded() {
        val activity = SourceSteps.start()
        activity.playlistSetup()
        SourceSteps.click(activity, R.string.phone_button)
        send(activity, JSONObject().put("mode", "m3u").put("name", "Phone").put("url", provider.playlist("/phone.m3u", live = 3)))
        SourceSteps.dialogWith(activity.t(R.string.phone_confirm)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A non-empty source list with no load job left means the posted playlist was accepted and
        // its load has ended.
        Screens.await { activity.sources.isNotEmpty() && activity.playlistLoadJob == null }
        assertEquals(listOf("Phone" to "${provider.base}/phone.m3u"), activity.playlistStore.read().map { it.name to it.url })
        SourceSteps.awaitSummary(activity, activity.t(R.string.playlist_summary, 3, 0, 0, 2))
        // The account's licence page is served the same way, and its key fills the form.
        activity.licenseForm()
        Screens.await { Screens.find(activity.root!!, activity.t(R.string.license_qr)).isEnabled }
        SourceSteps.click(activity, R.string.license_qr)
        send(activity, JSONObject().put("mode", "license").put("license_key", "ABCD-1234"))
        Screens.await { SourceSteps.field(activity.root!!, activity.t(R.string.licence_key)).text.toString() == "ABCD-1234" }
    }

    /** Posts [body] to the pairing address that the phone dialog shows: http://<host>:<port>/pair/<token>, served on every interface. */
    private fun send(activity: MainActivity, body: JSONObject) {
        val address = Screens.texts(SourceSteps.dialogWith(activity.t(R.string.setup_phone_intro)).window!!.decorView).first { it.startsWith("http://") }
        val (host, token) = Regex("http://([^/]+)/pair/(\\w+)").find(address)!!.destructured
        val request = Request.Builder().url("http://127.0.0.1:${host.substringAfter(':')}/input").header("Host", host)
            .header("X-Pair-Token", token).post(body.toString().toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { assertEquals(200, it.code) }
    }
}
