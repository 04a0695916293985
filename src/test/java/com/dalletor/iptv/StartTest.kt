/*
 * Checks a launch through the launcher intent, which must go through DalleTorApplication and reach
 * the home dashboard. It waits until the catalogue is ready and no child job of the activity's
 * scope is active. If the licence form is up instead, a back press leads home. The test then
 * checks each tile label, opens settings and goes back to the dashboard.
 */
package com.dalletor.iptv

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class StartTest {
    @Test
    fun startsThroughTheApplicationToTheHomeScreenWithItsTiles() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is DalleTorApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The start's own work (catalogue restore, licence start) settles first; a refused trial
        // lands on the licence form, whose back leads home.
        Screens.await { activity.catalogueReady.isCompleted && activity.lifecycleScope.coroutineContext[Job]!!.children.none { it.isActive } }
        // A refused trial leaves the licence form as root; one back press leads to the dashboard.
        if (activity.root !is ClassicDashboardView) activity.onBackPressedDispatcher.onBackPressed()
        val home = activity.root as ClassicDashboardView
        val labels = Screens.texts(home)
        listOf(R.string.live_tv, R.string.movies, R.string.series, R.string.favorites, R.string.settings, R.string.account)
            .forEach { id -> assertTrue(labels.any { it.startsWith(activity.getString(id)) }) }
        Screens.find(home, activity.getString(R.string.settings)).performClick()
        assertEquals(false, activity.onDashboard)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.root is ClassicDashboardView)
    }
}
