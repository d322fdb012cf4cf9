/*
 * Checks both jobs of CrashHandler, which keeps its state in the "apprate_prefs" preferences. It
 * records an uncaught exception and hands it on to the handler that was installed before it. It
 * shows a rate prompt only after the launch count and the time since the first launch are both
 * reached, only once, and never after a recorded crash. Each launch() starts a handler and drains
 * the main looper so any dialog appears. Because start installs a new process-wide default
 * handler, the earlier one is captured at construction and put back after each test.
 */
package com.jaldetor.silentCamera.crash

import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.jaldetor.silentCamera.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    private val previous = Thread.getDefaultUncaughtExceptionHandler()
    private val activity = Robolectric.setupActivity(AppCompatActivity::class.java)
    private val prefs = activity.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE)

    @After
    fun restore() = Thread.setDefaultUncaughtExceptionHandler(previous)

    private fun launch() {
        // An interval of 1 (a day, going by the comment in the test below) and a maximum of 3
        // launches are the two thresholds the prompt waits for.
        CrashHandler(activity).setInterval(1L).setMaxCount(3L).start()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun crashIsRecordedAndPassedOn() {
        val seen = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        launch()
        val crash = RuntimeException("boom")
        // Calls the installed handler directly instead of throwing, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        assertTrue(prefs.getBoolean("pref_app_has_crashed", false))
        assertEquals(listOf<Throwable>(crash), seen)
    }

    @Test
    fun ratePromptWaitsForIntervalAndLaunchCountOnce() {
        launch()
        launch()
        launch()
        assertNull(ShadowDialog.getLatestDialog()) // 3회 실행했지만 아직 1일이 지나지 않음

        // Moves the first launch two days back, past the one-day interval; with the count already
        // past 3, the next launch shows the prompt.
        prefs.edit().putLong("pref_first_launch_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)).apply()
        launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        launch()
        // A later launch brings up no new dialog, so the prompt is shown only once.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun noRatePromptAfterRecordedCrash() {
        // These launch time and count values alone would pass both thresholds, so only the crash
        // flag keeps the prompt away.
        prefs.edit().putBoolean("pref_app_has_crashed", true)
            .putLong("pref_first_launch_time", 1L).putLong("pref_launch_count", 10L).apply()
        launch()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
