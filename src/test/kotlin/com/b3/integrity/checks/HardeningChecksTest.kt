/*
 * Exercises security-patch grading, OS detection, screen-lock and developer-option reporting, and
 * user-added root detection. Each run follows a change to shadow or Settings.Global state.
 * SecurityPatchCheck returns the OS line at index 0 and the patch grade at index 1, and the tests
 * index into those positions.
 */
package com.b3.integrity.checks

import android.app.KeyguardManager
import android.content.pm.ApplicationInfo.FLAG_SYSTEM
import android.provider.Settings.Global.*
import com.b3.integrity.Phone
import com.b3.integrity.checks.hardening.*
import com.b3.integrity.core.I18n
import com.b3.integrity.core.Severity.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HardeningChecksTest {
    @Before fun en() = I18n.set(Phone.ctx, I18n.EN)

    /**
     * Sets the build's patch string and runs the check at once, so each result reflects only that
     * string.
     */
    private fun patch(p: String) = ShadowBuild.setVersionSecurityPatch(p).let { Phone.run(SecurityPatchCheck()) }

    @Test fun patchAgeIsGradedByWholeMonths() {
        val today = LocalDate.now()
        // Dates are built from today, so the grading stays relative and the test does not age.
        val graded = listOf(1L, 2, 3, 4).map { patch(today.minusMonths(it).toString())[1] }
        assertEquals(listOf(PASS, WARN, WARN, FAIL), graded.map { it.status })
        assertTrue(graded[3].summary.endsWith("(~4 month(s) old)"))
        // A passing patch carries no recommendation.
        assertNull(graded[0].recommendation)
        assertTrue(graded[1].recommendation!!.startsWith("Install system updates"))
        // A date ahead of today is not old; a value that is no date is shown, not graded.
        assertEquals(PASS, patch(today.plusMonths(2).toString())[1].status)
        // A value that is not a date yields INFO with the raw text. With no marker package
        // installed, the OS line reads as stock.
        val raw = patch("unknown")
        assertEquals(INFO to "Security patch level: unknown", raw[1].status to raw[1].summary)
        assertTrue(raw[0].detail!!.endsWith("Detected OS: Stock / other Android"))
        // Installing this system package changes the detected OS while the patch stays unreadable.
        Phone.app("app.grapheneos.camera", flags = FLAG_SYSTEM)
        assertTrue(patch("unknown")[0].detail!!.endsWith("Detected OS: GrapheneOS (hardened)"))
    }

    @Test fun lockAndDebuggingFollowTheSettings() {
        // A secure keyguard is what makes the lock check pass.
        shadowOf(Phone.ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        assertEquals(PASS, Phone.run(ScreenLockCheck()).single().status)
        val cr = Phone.ctx.contentResolver
        // Developer options on with ADB off gives two results, USB debugging first.
        putInt(cr, DEVELOPMENT_SETTINGS_ENABLED, 1)
        putInt(cr, ADB_ENABLED, 0)
        assertEquals(listOf(PASS to "USB debugging is off", INFO to "Developer options are enabled"),
            Phone.run(DeveloperOptionsCheck()).map { it.status to it.summary })
        // With ADB on, the developer-options note is implied and left out.
        putInt(cr, ADB_ENABLED, 1)
        assertEquals(listOf(WARN), Phone.run(DeveloperOptionsCheck()).map { it.status })
    }

    @Test fun onlyUserAddedRootsAreReported() {
        // Going by the results, caStore's first list holds system roots, which don't count here,
        // and the second holds user-added ones.
        val (a, b, c) = Phone.roots
        assertEquals(PASS, Phone.caStore(listOf(a, b), listOf()) { Phone.run(UserCaCertCheck()) }.single().status)
        val warn = Phone.caStore(listOf(a), listOf(b, c)) { Phone.run(UserCaCertCheck()) }.single()
        assertEquals("2 user-installed root certificate(s) found", warn.summary)
        // Each extra root is listed by its X.500 subject name, in the order supplied.
        assertEquals("Extra trusted roots:\n• ${b.subjectX500Principal.name}\n• ${c.subjectX500Principal.name}", warn.detail)
    }
}
