/*
 * Uses three inline checks, two that throw and one that returns findings. They show that
 * ScanEngine turns an exception into an error result and carries on, and that
 * ScanViewModel.reduce, folded over the emitted events, clears old results and tracks progress,
 * current title and counts. They also show that ResultCard displays an error line in place of
 * findings.
 */
package com.b3.integrity

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.b3.integrity.core.*
import com.b3.integrity.core.Severity.*
import com.b3.integrity.ui.*
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

/** ScanEngine's error path, ScanViewModel.reduce over its events, and the error card. */
@RunWith(RobolectricTestRunner::class)
class ScanEngineTest {
    @get:Rule(order = 0) val freshViewModels = AppLauncher.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each check's title is "T-" plus its id, which the currentTitle assertion relies on.
     */
    private fun check(id: String, body: () -> List<Finding>) = object : Check {
        override val id = id
        override val title = "T-$id"
        override val category = CheckCategory.HARDENING
        override val explanation = ""
        override suspend fun run(context: Context) = body()
    }

    @Test fun throwingChecksBecomeErrorResultsAndTheScanGoesOn() {
        I18n.set(Phone.ctx, I18n.EN)
        val checks = listOf(
            check("io") { throw IOException("disk gone") },
            check("npe") { throw NullPointerException() },
            check("ok") { listOf(Finding(PASS, "fine"), Finding(FAIL, "bad"), Finding(INFO, "note")) },
        )
        val events = runBlocking { ScanEngine(checks).run(Phone.ctx).toList() }
        // The events are Started, then a Running and Completed pair for each check in list order,
        // then Finished.
        assertEquals("Started,Running,Completed,Running,Completed,Running,Completed,Finished",
            events.joinToString(",") { it::class.simpleName!! })
        val results = events.filterIsInstance<ScanEvent.Completed>().map { it.result }
        // The error is the exception's message, or its simple class name when the message is null.
        assertEquals(listOf("disk gone", "NullPointerException", null), results.map { it.error })
        // A check that threw is WARN even with no findings. ok is FAIL, the worst of PASS, FAIL
        // and INFO.
        assertEquals(listOf(WARN, WARN, FAIL), results.map { it.worst })

        // A new scan drops the last one's results; progress and the current title follow the events.
        val vm = ScanViewModel(Phone.ctx)
        val old = ScanUiState(started = true, completed = 5, results = listOf(results[2].copy(id = "old")))
        // runningFold yields the state after each event, and drop(1) removes the initial state, so
        // s[i] follows events[i]. s[3] comes after the second Running (T-npe), and s[4] after its
        // Completed, which makes 2 of 3 done.
        val s = events.runningFold(old, vm::reduce).drop(1)
        assertTrue(s[0].running && s[0].results.isEmpty() && s[0].total == 3 && s[0].completed == 0)
        assertEquals("T-npe", s[3].currentTitle)
        assertEquals(2f / 3, s[4].progress)
        val end = s.last()
        assertFalse(end.running)
        assertNull(end.currentTitle)
        assertEquals(listOf("io", "npe", "ok"), end.results.map { it.id })
        // io and npe count as warnings, ok counts as failed, and nothing passed.
        assertEquals(listOf(0, 2, 1), listOf(end.passCount, end.warnCount, end.failCount))

        // The card of a check that threw says so in place of a finding.
        val failed = CheckResult("x", "Broken", CheckCategory.HARDENING, "", listOf(Finding(PASS, "fine")), "disk gone")
        rule.runOnUiThread { rule.activity.setContent { ResultCard(failed) } }
        // The PASS finding is not shown. Only the title and the error line appear.
        assertEquals(listOf("Broken", "Could not complete: disk gone"), AppLauncher.screenTexts(rule))
    }
}
