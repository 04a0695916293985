/*
 * Tests the update check and download against update files written into target/vendor/updates.
 * serve writes an 8192-byte file of one repeated byte, together with a JSON record of its package
 * name, version code, version name and minSdk. Changing only the fill byte keeps the size but
 * changes the content, so a record read earlier no longer matches what is served. The first test
 * checks that version code 54 is reported as current, that 55 is offered, and that a download
 * whose bytes changed after the record was read is refused, leaving no file. The second test
 * checks the errors from NativeUpdater.download directly.
 */
package com.dalletor.iptv

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The stand-in serves the update files of target/vendor/updates (read per request; Maven runs the
 * tests in the project's root, where CI starts the stand-in).
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class UpdateTest {
    /**
     * mkdirs creates the serving directory before the first write; the files are deleted after
     * each test.
     */
    private val apk = File("target/vendor/updates/dalletor-iptv-player-test.apk").also { it.parentFile.mkdirs() }
    private val sidecar = File(apk.path + ".json")

    /**
     * Every byte equals fill, so two fills give files of equal size but different content.
     */
    private fun serve(versionCode: Int, versionName: String, fill: Int) {
        apk.writeBytes(ByteArray(8192) { fill.toByte() })
        sidecar.writeText(JSONObject().put("packageName", "com.dalletor.iptv").put("versionCode", versionCode)
            .put("versionName", versionName).put("minSdk", 23).toString())
    }

    @After
    fun removeServedFiles() { apk.delete(); sidecar.delete() }

    /**
     * Launches the check on the activity's scope, then, when a toast text is given, waits for that
     * exact toast.
     */
    private fun MainActivity.checkAndAwait(toast: String? = null) {
        ShadowToast.reset()
        lifecycleScope.launch { CheckUpdateAction(this@checkAndAwait)() }
        if (toast != null) Screens.await { ShadowToast.getTextOfLatestToast() == toast }
    }

    @Test
    fun aNewerVersionIsOfferedACurrentOneIsNotAndADifferingDownloadIsRefused() {
        // Version code 54 draws the "current" toast below, and no offer dialog appears.
        serve(54, "0.7.23", 1)
        val activity = Vendor.start()
        activity.checkAndAwait(activity.getString(R.string.update_current, "0.7.23"))
        val offered = activity.getString(R.string.update_available, "0.7.23")
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing && offered in Screens.texts(it.window!!.decorView) })
        serve(55, "0.7.24", 1)
        activity.checkAndAwait()
        val offer = Vendor.dialog(activity.getString(R.string.update_available, "0.7.24"))
        // The file changes after the record was read: its digest no longer matches.
        serve(55, "0.7.24", 2)
        ShadowToast.reset()
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.await { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.update_download_failed) }
        // A refused download stores no readyApk and leaves no file in the updates cache.
        assertNull(activity.readyApk)
        assertFalse(File(activity.cacheDir, "updates/player.apk").exists())
    }

    @Test
    fun theDigestIsCheckedBeforeThePackageIsRead() {
        serve(55, "0.7.24", 1)
        val activity = Vendor.start()
        // The record is read once; both downloads below are checked against it.
        val record = UpdateClient.latest(activity)
        // The served bytes match the record: they pass the digest and fail only as no package.
        val same = assertThrows(IllegalStateException::class.java) { NativeUpdater.download(activity, record, EmptyCoroutineContext) {} }
        assertEquals("Invalid package", same.message)
        serve(55, "0.7.24", 2)
        val differing = assertThrows(IllegalStateException::class.java) { NativeUpdater.download(activity, record, EmptyCoroutineContext) {} }
        // The changed bytes fail the digest check first, so the package is never parsed.
        assertEquals("Check failed.", differing.message)
    }
}
