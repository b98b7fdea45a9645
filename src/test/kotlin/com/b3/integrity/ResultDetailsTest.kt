/*
 * Compose UI tests of MainActivity on a tall Robolectric screen. After a scan, the expanded
 * spyware card shows the matched package, an arrow line with a help site, the response guide and
 * action buttons, and the intents those buttons start are captured from the shadow application.
 * Share report sends the full text report through a chooser. A second test renders AppActions
 * alone: missing packages get no buttons, Revoke admin is offered only to active admins and has a
 * fallback settings screen, and a TARGETED guide changes the removal warning.
 */
package com.b3.integrity

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.b3.integrity.checks.threats.ThreatDb
import com.b3.integrity.core.CheckRegistry
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Guide
import com.b3.integrity.core.I18n
import com.b3.integrity.core.ResponseGuide
import com.b3.integrity.core.Severity
import com.b3.integrity.ui.AppActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J2 (result details, app actions) and J3 (share report). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class ResultDetailsTest {
    /**
     * Order 0 makes this rule wrap the activity rule, so its setup runs before MainActivity
     * starts.
     */
    @get:Rule(order = 0) val freshViewModels = AppLauncher.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun reset() {
        I18n.set(app, I18n.EN)
        // The threat database is held between loads, and invalidate makes the next load read it
        // again instead of reusing an earlier test's copy.
        ThreatDb.invalidate()
    }

    /** Installs [pkg]; with [admin] it also becomes an active device admin. */
    private fun install(pkg: String, admin: Boolean = false) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        // Only installs marked admin become active admins, which is what makes Revoke admin appear
        // for them.
        if (admin) shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(pkg, "$pkg.Admin"))
    }

    /**
     * Drains every intent started since the last call, so each tap returns only the intents its
     * own click started.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun tap(label: String): List<Intent> {
        AppLauncher.click(rule, label)
        AppLauncher.settle(rule)
        return started()
    }

    private fun count(label: String) = rule.onAllNodesWithText(label).fetchSemanticsNodes().size

    @Test fun expandedSpywareCardActsOnTheAppAndSharesTheReport() {
        install("com.systemservice", admin = true) // TheTruthSpy (stalkerware) in threats.json
        tap("Run integrity scan")
        tap("Known spyware & stalkerware")
        val texts = AppLauncher.screenTexts(rule)
        assertTrue(texts.any { it.contains("(com.systemservice)") })
        assertTrue(texts.any { it.startsWith("→ ") && it.contains("stopstalkerware.org") })
        assertTrue(texts.contains(ResponseGuide.title()))
        ResponseGuide.steps(Guide.STALKERWARE).forEachIndexed { i, s -> assertTrue(texts.contains("${i + 1}. $s")) }

        // single() asserts that each of these buttons starts exactly one activity.
        val admin = tap("Revoke admin").single()
        assertEquals("com.android.settings.DeviceAdminSettings", admin.component?.className)
        val view = tap("View").single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, view.action)
        assertEquals("package:com.systemservice", view.dataString)

        // Remove app starts nothing at first and instead shows a confirmation warning. Only the
        // Remove button in that warning sends ACTION_DELETE.
        assertTrue(tap("Remove app").isEmpty())
        assertTrue(AppLauncher.screenTexts(rule).any { it.startsWith("Whoever installed this will notice") })
        val delete = tap("Remove").single()
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:com.systemservice", delete.dataString)

        // Read before sharing. Each pill reads "<count> <word>", for example "3 Failed" yields
        // "3", and the report's summary line must carry the same three counts.
        val pills = AppLauncher.screenTexts(rule)
        val chooser = tap("Share report").single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val report = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report.startsWith("B3 INTEGRITY — DEVICE REPORT"))
        val n = listOf("Passed", "Warnings", "Failed").map { w -> pills.first { it.endsWith(" $w") }.substringBefore(' ') }
        assertTrue(report.contains("Summary: ${n[0]} passed · ${n[1]} warnings · ${n[2]} failed"))
        // Every registered check must appear in the report as a line ending in "] title".
        CheckRegistry.all.forEach { assertTrue(it.title, report.contains("] ${it.title}\n")) }
        assertTrue(report.contains("(com.systemservice)"))
        assertTrue(report.contains("        1. " + ResponseGuide.steps(Guide.STALKERWARE)[0]))
        assertTrue(report.contains("\nNote: B3 Integrity compares installed apps"))
    }

    @Test fun appActionsSkipMissingAppsOfferRevokeOnlyToAdminsAndWarnTargetedUsers() {
        install("com.network.android", admin = true)
        install("com.example.notes")
        // com.gone is not installed, so only two apps get a Remove app button, and only
        // com.network.android is an admin.
        val f = Finding(Severity.FAIL, "hit", apps = listOf("com.network.android", "com.example.notes", "com.gone"), guide = Guide.TARGETED)
        rule.runOnUiThread { rule.activity.setContent { AppActions(f) } }
        AppLauncher.settle(rule)
        assertEquals(2, count("Remove app"))
        assertEquals(1, count("Revoke admin"))

        // No settings screen for device admins on this phone: open the security settings instead.
        shadowOf(app).checkActivities(true)
        val security = Intent(Settings.ACTION_SECURITY_SETTINGS)
        shadowOf(app.packageManager).addResolveInfoForIntent(security, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Security" }
        })
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, tap("Revoke admin").single().action)

        // With the TARGETED guide, the removal warning is about evidence, and the installer-notice
        // warning must not show.
        tap("Remove app")
        val texts = AppLauncher.screenTexts(rule)
        assertTrue(texts.any { it.startsWith("Removing it destroys evidence an expert may need.") })
        assertTrue(texts.none { it.startsWith("Whoever installed this") })
    }
}
