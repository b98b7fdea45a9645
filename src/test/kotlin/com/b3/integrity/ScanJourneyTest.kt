/*
 * Runs the whole scan from MainActivity on a phone made to trip many checks at once. The phone has
 * ADB on, no secure lock screen, an old security patch, a hidden sideloaded app with sensitive
 * permissions, Accessibility and device admin, a rooting tool, a package name from the threat
 * list, and one system and one user root certificate. The test holds the ThreatDbUpdater monitor
 * to catch the scan at the spyware check and read its progress bar, then lets the scan finish and
 * checks each card's severity icon and first line.
 */
package com.b3.integrity

import android.Manifest.permission.*
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Build
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.b3.integrity.checks.threats.*
import com.b3.integrity.core.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** J1: "Run integrity scan" from MainActivity on a phone with many problems at once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class ScanJourneyTest {
    @get:Rule(order = 0) val freshViewModels = AppLauncher.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun phone() {
        I18n.set(Phone.ctx, I18n.EN)
        ThreatDb.invalidate()
        val ctx = Phone.ctx
        Settings.Global.putInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, 1)
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        ShadowBuild.setVersionSecurityPatch("2020-01-05")
        // Sideloaded, no launcher icon, 4 sensitive permissions, Accessibility and device admin.
        Phone.app("com.flash.light", granted = listOf(READ_SMS, RECORD_AUDIO, CAMERA, ACCESS_FINE_LOCATION), icon = false)
        Phone.secure(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.flash.light/.Svc")
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName("com.flash.light", ".Adm"))
        // Both apps have a store installer and a launcher icon, unlike com.flash.light.
        Phone.app("com.topjohnwu.magisk", installer = "com.android.vending")
        Phone.app("com.systemservice", installer = "com.android.vending")
    }

    /**
     * Invalidated after the test as well, so the next test loads the database afresh.
     */
    @After fun forget() = ThreatDb.invalidate()

    /**
     * The first sorted JDK root becomes the system store and the second becomes the only user
     * root, which gives the "1 user-installed root certificate(s)" card.
     */
    @Test fun scanShowsEachCheckOnThePhoneState() = Phone.caStore(Phone.roots.take(1), Phone.roots.drop(1).take(1)) {
        AppLauncher.settle(rule)
        // While the threat-database refresh is held, the scan waits in check 12 and shows its progress.
        synchronized(ThreatDbUpdater) {
            // The click and all the waiting happen inside the lock. Leaving the block lets the
            // refresh and the rest of the scan run.
            AppLauncher.click(rule, "Run integrity scan")
            val spy = "Known spyware & stalkerware"
            var waits = 600
            // Polls up to 600 times at 100 ms, about a minute, for the spyware card's title to
            // appear.
            while (spy !in AppLauncher.screenTexts(rule) && waits-- > 0) { rule.waitForIdle(); Thread.sleep(100) }
            assertEquals(1, rule.onAllNodes(hasText(spy)).fetchSemanticsNodes().size)
            val bars = rule.onAllNodes(SemanticsMatcher.keyIsDefined(ProgressBarRangeInfo)).fetchSemanticsNodes()
            // 11 of 14 checks are complete while the twelfth waits, so one bar reads 11/14.
            assertTrue(bars.any { it.config[ProgressBarRangeInfo].current == 11f / 14 })
        }
        AppLauncher.settle(rule)

        // "3 Failed" matches the three FAIL rows expected below.
        assertTrue(AppLauncher.screenTexts(rule).containsAll(listOf("3 Failed", "Scan again", "Share report")))
        // Each card: its worst severity (the icon's description) and its first finding.
        val cards = CheckRegistry.all.associate { c ->
            val n = rule.onAllNodes(hasText(c.title) and hasClickAction()).fetchSemanticsNodes().single().config
            // The node's merged texts hold the title at index 0 and the first finding at index 1.
            // Its content description is the worst severity's name.
            c.title to (n[ContentDescription].single() to n[Text][1].text)
        }
        mapOf(
            "OS & security patch level" to ("FAIL" to "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"),
            "Secure lock screen" to ("FAIL" to "No secure lock screen"),
            "Developer options & USB debugging" to ("WARN" to "USB debugging (ADB) is enabled"),
            "User-installed CA certificates" to ("WARN" to "1 user-installed root certificate(s) found"),
            "App permission audit" to ("WARN" to "3 user-installed apps"),
            "Accessibility access" to ("WARN" to "1 app(s) have Accessibility access"),
            "Device administrator apps" to ("WARN" to "1 device administrator app(s)"),
            "Known spyware & stalkerware" to ("WARN" to "1 app(s) use a package name known from spyware"),
            "Apps that behave like spyware" to ("FAIL" to "A hidden app is watching this phone"),
            "Rooting & hooking tools" to ("WARN" to "This phone has tools that remove Android's protections"),
        ).forEach { (title, expected) -> assertEquals(title, expected, cards[title]) }
    }
}
