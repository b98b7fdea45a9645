/*
 * Checks the plain-text report that ReportBuilder builds from check results. It covers how the
 * summary line counts results, which severity tag each result gets, and the exact indented layout
 * of an error, a finding's detail lines, its recommendation and its numbered guide steps.
 */
package com.b3.integrity

import androidx.test.core.app.ApplicationProvider
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.CheckResult
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Guide
import com.b3.integrity.core.I18n
import com.b3.integrity.core.ReportBuilder
import com.b3.integrity.core.ResponseGuide
import com.b3.integrity.core.Severity
import com.b3.integrity.core.Severity.FAIL
import com.b3.integrity.core.Severity.INFO
import com.b3.integrity.core.Severity.PASS
import com.b3.integrity.core.Severity.WARN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportBuilderTest {
    @Before fun english() = I18n.set(ApplicationProvider.getApplicationContext(), I18n.EN)

    /**
     * The result's id and title both take title, which is the text the report shows after the
     * severity tag.
     */
    private fun result(title: String, vararg findings: Finding, error: String? = null) =
        CheckResult(title, title, CheckCategory.APPS, "", findings.toList(), error)

    private fun f(s: Severity) = Finding(s, "$s finding")

    /**
     * The worst severity per result is: a FAIL, b PASS, c WARN, d and e INFO (e has no findings),
     * and f WARN because its error outranks its PASS finding. INFO results count in no bucket,
     * giving 1 passed, 2 warnings (c and f) and 1 failed.
     */
    @Test fun summaryCountsEachResultOnceByItsWorstSeverityAndInfoInNone() {
        val report = ReportBuilder.build(listOf(
            result("a", f(PASS), f(FAIL), f(INFO)),
            result("b", f(PASS)),
            result("c", f(WARN), f(PASS)),
            result("d", f(INFO)),
            result("e"),
            result("f", f(PASS), error = "boom"),
        ))
        assertTrue(report.contains("Summary: 1 passed · 2 warnings · 1 failed\n"))
        listOf("[FAIL] a", "[PASS] b", "[WARN] c", "[INFO] d", "[INFO] e", "[WARN] f")
            .forEach { assertTrue(it, report.contains("\n$it\n")) }
    }

    @Test fun eachResultListsErrorDetailRecommendationAndGuideStepsNumberedFromOne() {
        val steps = ResponseGuide.steps(Guide.ROOT_TOOLS)
        val report = ReportBuilder.build(listOf(
            result("Broken", error = "no access"),
            result("Root", Finding(FAIL, "su found", "  /system/xbin/su \n\n magisk", "Unroot it", guide = Guide.ROOT_TOOLS)),
        ))
        // Keeps the lines from the Broken header up to the first line starting with "---", so the
        // expected list ends with the blank line after the last result.
        val body = report.lines().dropWhile { !it.startsWith("[WARN] Broken") }.takeWhile { !it.startsWith("---") }
        val expected = listOf(
            "[WARN] Broken",
            "    ! could not complete: no access",
            "",
            "[FAIL] Root",
            "    FAIL su found",
            "        /system/xbin/su",
            "        magisk",
            "        -> Unroot it",
            "        What to do now, in this order:",
        ) + steps.mapIndexed { i, s -> "        ${i + 1}. $s" } + ""
        assertEquals(expected, body)
    }
}
