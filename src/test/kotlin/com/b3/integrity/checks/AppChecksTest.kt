/*
 * Runs the installed-app audit, accessibility and device-admin checks against fake packages,
 * secure settings and a shadowed DevicePolicyManager set up through Phone, and asserts each
 * result's status and text. Within a test, state only grows: packages added before an earlier run
 * are still installed for later runs, so later counts include them.
 */
package com.b3.integrity.checks

import android.Manifest.permission.*
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo.*
import android.provider.Settings
import com.b3.integrity.Phone
import com.b3.integrity.checks.apps.*
import com.b3.integrity.core.*
import com.b3.integrity.core.Severity.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppChecksTest {
    @Before fun en() = I18n.set(Phone.ctx, I18n.EN)

    @Test fun threeGrantedSensitivePermissionsAndTheInstallerDecide() {
        val three = listOf(CAMERA, RECORD_AUDIO, READ_SMS)
        // Two granted + one only requested (not counted): below the threshold.
        Phone.app("a.two", granted = listOf(CAMERA, RECORD_AUDIO), declared = listOf(READ_CONTACTS), installer = "com.android.vending")
        // The audit yields two results, inventory first and risky apps second. Here the verdict
        // passes because a.two holds only two granted permissions.
        assertEquals(listOf(INFO, PASS), Phone.run(InstalledAppsAuditCheck()).map { it.status })
        // Draw-over-apps counts once declared, granted or not.
        Phone.app("a.play", granted = listOf(CAMERA, RECORD_AUDIO), declared = listOf(SYSTEM_ALERT_WINDOW), installer = "com.android.vending")
        Phone.app("a.side", granted = three + ACCESS_FINE_LOCATION, installer = "x.dropper")
        Phone.app("a.unknown", granted = three)
        Phone.app("a.pkginst", granted = three, installer = "com.google.android.packageinstaller")
        Phone.app("sys.app", granted = three, flags = FLAG_SYSTEM, installer = "x.dropper")
        Phone.app("upd.app", granted = three, flags = FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP, installer = "x.dropper")
        // The destructuring relies on that two-result order.
        val (inventory, risky) = Phone.run(InstalledAppsAuditCheck())
        // The five are a.two, a.play, a.side, a.unknown and a.pkginst. sys.app and upd.app are
        // left out of this count and of the risky list, even the updated one.
        assertEquals("5 user-installed apps", inventory.summary)
        // An unknown installer and the system package installer (a sideload) count as outside a store.
        assertTrue(inventory.detail!!.contains(" 3 came from outside"))
        // The four are a.side with four permissions, a.play with two plus draw-over-apps,
        // a.unknown and a.pkginst.
        assertEquals(WARN to "4 app(s) hold 3+ sensitive permissions", risky.status to risky.summary)
        // Entries are split on blank lines. Only a.side, holding the most permissions, must come
        // first, and the rest are compared after sorting.
        assertEquals(listOf(
            "• a.side\n  camera, microphone, read SMS, precise location\n  sideloaded (x.dropper)",
            "• a.play\n  camera, microphone, draw over apps\n  from Google Play",
            "• a.unknown\n  camera, microphone, read SMS\n  installer: unknown",
            "• a.pkginst\n  camera, microphone, read SMS\n  sideloaded (com.google.android.packageinstaller)",
        ).sorted(), risky.detail!!.split("\n\n").also { assertTrue(it[0].startsWith("• a.side")) }.sorted())
    }

    @Test fun accessibilityAndAdminsAreCountedPerApp() {
        assertEquals(PASS, Phone.run(AccessibilityServicesCheck()).single().status)
        Phone.app("com.reader")
        // Colon-separated components: two from com.reader, an empty entry, and one from a package
        // that is not installed.
        Phone.secure(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.reader/.A:com.reader/.B::gone.app/.S:")
        val a11y = Phone.run(AccessibilityServicesCheck()).single()
        assertEquals(WARN to "2 app(s) have Accessibility access", a11y.status to a11y.summary)
        // The first line is a header, so it is dropped. Both com.reader components collapse into
        // one line. The installed app shows its label with its package in brackets, while the
        // missing package shows its name alone.
        assertEquals(listOf("• com.reader  (com.reader)", "• gone.app"), a11y.detail!!.lines().drop(1))

        assertEquals(PASS, Phone.run(DeviceAdminCheck()).single().status)
        val dpm = shadowOf(Phone.ctx.getSystemService(DevicePolicyManager::class.java))
        // Three admin components from two packages, so the count is per package.
        listOf("com.reader/.Admin", "com.reader/.Admin2", "gone.app/.Admin").forEach { dpm.setActiveAdmin(ComponentName.unflattenFromString(it)) }
        val admins = Phone.run(DeviceAdminCheck()).single()
        assertEquals(WARN to "2 device administrator app(s)", admins.status to admins.summary)
        // Unlike the accessibility list, an admin package that is not installed still gets the
        // bracketed package.
        assertEquals("• com.reader  (com.reader)\n• gone.app  (gone.app)", admins.detail)
    }
}
