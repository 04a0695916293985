/*
 * Checks that choices made on MainActivity's settings screen are stored and read back after a
 * fresh activity is built. pick() opens a labelled choice button and clicks the list item whose
 * text equals the option; start() builds and settles an activity. Tests cover buffer mode and
 * length, switches and subtitle size in secure preferences, switching language with the activity
 * recreated, the design palette drawn on the home screen, and clearing the cache folder only when
 * it is not busy.
 */
package com.dalletor.iptv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsTest {
    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller ->
        Screens.settle(controller.get())
    }

    /** Opens the choice labelled [label] on the settings screen and picks [option] in its dialog. */
    private fun pick(activity: MainActivity, label: Int, option: String) {
        choice(activity, label).performClick()
        ShadowLooper.idleMainLooper()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Throws NoSuchElementException when no item's text equals the option, so a wrong option
        // name fails here.
        val index = (0 until list.count).first { list.adapter.getItem(it).toString() == option }
        list.performItemClick(null, index, index.toLong())
        ShadowLooper.idleMainLooper()
    }

    /**
     * Choice buttons read as the label, a colon and then the current value, so matching on the
     * label plus the colon finds the button whatever value it shows.
     */
    private fun choice(activity: MainActivity, label: Int) =
        Screens.all(activity.root!!).first { (it as? Button)?.text?.startsWith(activity.getString(label) + ":") == true } as Button

    @Test
    fun aBufferChosenOnTheScreenIsTheOneTheEngineGetsAfterARestart() {
        val activity = start().get()
        activity.settingsMenu()
        pick(activity, R.string.buffer_mode_label, activity.getString(R.string.mode_stable))
        // Choosing the value formatted with 10 must give the buffer profile a maxMs of 10,000.
        pick(activity, R.string.buffer_seconds_label, activity.getString(R.string.buffer_seconds_value, 10))
        val again = start().get()
        val settings = SmartBufferSettings(again)
        assertEquals(BufferMode.STABLE, settings.mode)
        assertEquals(10_000, settings.profile().maxMs)
        again.settingsMenu()
        assertEquals("${again.getString(R.string.buffer_mode_label)}: ${again.getString(R.string.mode_stable)}", choice(again, R.string.buffer_mode_label).text)
    }

    @Test
    fun switchesKeepTheirStateUnderTheKeysThePlayersRead() {
        val activity = start().get()
        activity.settingsMenu()
        listOf(R.string.video_texture_output, R.string.seek_network_preview, R.string.compat_vod, R.string.show_health)
            .forEach { (Screens.find(activity.root!!, activity.getString(it)) as CheckBox).performClick() }
        pick(activity, R.string.subtitle_style, activity.getString(R.string.subtitle_larger))
        val again = start().get()
        assertTrue(VideoOutputSettings.texture(again))
        assertTrue(SmartBufferSettings(again).showHealth)
        val secure = MainActivity.securePreferences(again)
        // The defaults passed here are the opposite of the expected values, false and true, so a
        // missing key fails the check; subtitle_larger is stored as size 2.
        assertEquals(listOf(true, false, 2), listOf(secure.getBoolean("seek_network_preview", false), secure.getBoolean("compat_vod", true), secure.getInt("subtitle_size", 0)))
    }

    @Test
    fun choosingALanguageBringsTheScreensBackInIt() {
        val controller = start()
        val activity = controller.get()
        activity.settingsMenu()
        pick(activity, R.string.language_title, "Nederlands")
        // Picking a language recreates the activity, so the controller holds a new instance, which
        // is settled before use.
        Screens.await { controller.get() !== activity }
        val dutch = controller.get().also(Screens::settle)
        assertTrue(Screens.texts(dutch.root!!).any { it.startsWith("Instellingen") })
        dutch.settingsMenu()
        val texts = Screens.texts(dutch.root!!)
        assertTrue(texts.containsAll(listOf("Instellingen", "Afspelen", "Taal: Nederlands")))
        assertEquals("nl", AppLanguage.selected(dutch))
        pick(dutch, R.string.language_title, "Deutsch")
        Screens.await { controller.get() !== dutch }
        val german = controller.get().also(Screens::settle)
        german.settingsMenu()
        assertTrue("Einstellungen" in Screens.texts(german.root!!))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPaletteShowsOnTheOriginalHomeAndTheCompatibleDesignKeepsItsOwnUntilAnotherIsChosen() {
        val activity = start().get()
        assertTrue(activity.root is ClassicDashboardView)
        // Runs the main looper for 100 ms and then draws the home screen into a bitmap; native
        // graphics mode makes the pixels real, so two palettes can be compared.
        fun picture() = activity.root!!.let { home ->
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Bitmap.createBitmap(home.width, home.height, Bitmap.Config.ARGB_8888).also { home.draw(Canvas(it)) }
        }
        val original = picture()
        activity.settingsMenu()
        pick(activity, R.string.design_title, activity.getString(R.string.design_ocean))
        assertTrue(activity.root is ClassicDashboardView)
        assertEquals(DesignPalette.OCEAN, VisualStyle.palette)
        assertFalse(original.sameAs(picture()))
        activity.settingsMenu()
        pick(activity, R.string.design_title, activity.getString(R.string.design_compatible))
        assertTrue(activity.root is DashboardView)
        // A fresh activity still opens the compatible dashboard, so the design choice was stored.
        assertTrue(start().get().root is DashboardView)
    }

    @Test
    fun clearingTheCacheEmptiesItsFolderButNotWhileItIsBusy() {
        val activity = start().get()
        activity.settingsMenu()
        // Puts a file into cacheDir/smartbuffer-vod so the test can see whether clearing removes
        // it.
        val chunk = File(File((activity as Context).cacheDir, "smartbuffer-vod").apply { mkdirs() }, "chunk").apply { writeText("x") }
        val clear = Screens.find(activity.root!!, activity.getString(R.string.clear_cache))
        activity.cacheBusy = true
        clear.performClick()
        // While cacheBusy is set, the click only shows cache_busy and leaves the file in place.
        assertEquals(activity.getString(R.string.cache_busy), ShadowToast.getTextOfLatestToast())
        assertTrue(chunk.exists())
        activity.cacheBusy = false
        clear.performClick()
        // cacheBusy going back to false marks the end of the clearing work.
        Screens.await { !activity.cacheBusy }
        assertTrue(!chunk.exists())
        assertEquals(activity.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast())
    }
}
