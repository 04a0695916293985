/*
 * Tests the background playlist refresh and the rollback of a failed first import, against a local
 * Provider server. The first test loads a 600-channel M3U through the app's form and backdates the
 * stored last success so the source is due. It then runs PlaylistRefreshWorker directly twice: a
 * reload that shrank to 100 live channels ends in retry and leaves the 600 rows, while a reload
 * with 550 succeeds and replaces them. The second test calls replaceSource with a check that
 * throws, then expects the source to be neither valid nor to have stats. Worker runs and catalogue
 * reads go through SourceSteps.io, off the main thread.
 */
package com.dalletor.iptv

import android.database.sqlite.SQLiteDatabase
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.util.UUID
import java.util.concurrent.Executor

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SourceRefreshTest {
    /**
     * Each test gets its own server on a free port, stopped after the test by stop.
     */
    private val provider = Provider()

    @After fun stop() = provider.close()

    /** One run of the background refresh, off the main thread as WorkManager runs it. */
    private fun refresh(activity: MainActivity): ListenableWorker.Result = SourceSteps.io {
        // Runs every submitted task at once on the calling thread, so the worker's executors do
        // their work inside doWork on the io thread.
        val direct = Executor(Runnable::run)
        // The progress and foreground updaters throw if called, so a refresh that reports progress
        // or asks to run in the foreground fails the test.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        PlaylistRefreshWorker(activity.applicationContext, params).doWork()
    }

    /**
     * Null if the counts map has no "live" key; assertEquals then fails against the expected
     * number.
     */
    private fun live(activity: MainActivity) = SourceSteps.io { activity.catalogue!!.counts(activity.sources)["live"] }

    @Test
    fun theWorkerKeepsACatalogueThatShrankPastThePolicyAndReplacesOneThatDidNot() {
        val activity = SourceSteps.start()
        SourceSteps.addM3u(activity, provider.playlist("/big.m3u", live = 600, groups = 4))
        // The last load is dated back, so the schedule (every 3 days) finds the source due.
        SQLiteDatabase.openDatabase(activity.getDatabasePath("catalogue-v1.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.execSQL("UPDATE source_state SET last_success=0") }
        // Overwrites the stored body for the same path, so the worker's next request gets the
        // shrunk list.
        provider.playlist("/big.m3u", live = 100, groups = 4)
        // From 600 to 100 live channels the worker answers retry, and the catalogue keeps its old
        // rows, as the next line checks.
        assertEquals(ListenableWorker.Result.retry(), refresh(activity))
        assertEquals(600, live(activity))
        // A drop from 600 to 550 is taken: the worker succeeds and the count follows the new list.
        provider.playlist("/big.m3u", live = 550, groups = 4)
        assertEquals(ListenableWorker.Result.success(), refresh(activity))
        assertEquals(550, live(activity))
    }

    @Test
    fun aFirstImportThatRollsBackLeavesTheNewSourceInvalid() {
        val catalogue = SourceSteps.start().catalogue!!
        val source = PlaylistSource(name = "New", type = "m3u", url = "http://127.0.0.1/new.m3u")
        // runCatching swallows the error thrown by the check lambda, so the test can go on to
        // inspect what the rollback left.
        SourceSteps.io { runCatching { catalogue.replaceSource(source, listOf(MainActivity.Channel("News", "http://127.0.0.1/1"))) { error("Check failed.") } } }
        assertEquals(emptyList<String>(), SourceSteps.io { catalogue.validSources(listOf(source)) })
        assertEquals(null, SourceSteps.io { catalogue.sourceStats(source) })
    }
}
