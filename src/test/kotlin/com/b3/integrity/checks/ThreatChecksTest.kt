/*
 * Tests the known-spyware matcher against a threat database file written straight to
 * ThreatDbUpdater's location, plus the behaviour scorer and root-tool finder. ThreatDb is
 * invalidated before and after every test so a database written by one test is not seen by
 * another. Fake apps are given signers, past signers, APK paths, permissions and icons. The
 * root-tool test touches the host's real file system.
 */
package com.b3.integrity.checks

import android.Manifest.permission.*
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo.*
import android.os.PowerManager
import android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
import com.b3.integrity.Phone
import com.b3.integrity.checks.threats.*
import com.b3.integrity.core.*
import com.b3.integrity.core.Severity.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ThreatChecksTest {
    @Before fun reset() { I18n.set(Phone.ctx, I18n.EN); ThreatDb.invalidate() }
    @After fun forget() = ThreatDb.invalidate()

    /**
     * Lower-case hex with two digits per byte, the form the database's digest keys use.
     */
    private fun hex(alg: String, b: ByteArray) = MessageDigest.getInstance(alg).digest(b).joinToString("") { "%02x".format(it) }

    /** A downloaded threat database as ThreatDbUpdater stores it; fresh, so no download is tried. */
    private fun threatDb(generated: String, buckets: String) = ThreatDbUpdater.file(Phone.ctx).run {
        parentFile!!.mkdirs()
        // Map values are indexes into threats: 0 is the first entry and 1 the second.
        writeText("""{"generated":"$generated","sources":"t","feeds":["f"],"threats":[{"name":"Pegasus","kind":"spyware"},""" +
            """{"name":"TheTruthSpy","kind":"stalkerware"}],"packages":{"com.systemservice":1,"com.cert.app":1}$buckets}""")
    }

    @Test fun certificateOrFileMatchFailsWhileANameAloneWarns() {
        // Three distinct byte arrays serve as certificates. Only a's SHA-256 and old's SHA-1 are
        // listed.
        val (a, old, new) = listOf("A", "old", "new").map { "cert-$it".toByteArray() }
        val apk = File.createTempFile("spy", ".apk").apply { writeText("spy"); deleteOnExit() }
        threatDb(LocalDate.now().toString(), ""","cert_sha256":{"${hex("SHA-256", a)}":0},"cert_sha1":{"${hex("SHA-1", old)}":1},""" +
            """"apk_sha256":{"${hex("SHA-256", apk.readBytes())}":1}""")
        Phone.app("com.cert.app", signers = listOf(a))
        // Matched through a past signer's SHA-1 even though its current signer is clean.
        Phone.app("com.rotated", signers = listOf(new), past = listOf(old, new))
        // One matching signer among several is enough.
        Phone.app("com.multi", signers = listOf(new, a))
        Phone.app("com.file.app", signers = listOf(new), apk = apk.path)
        // Matched by package name only, with a clean signer.
        Phone.app("com.systemservice", signers = listOf(new))
        Phone.app("com.clean", signers = listOf(new), apk = "/nonexistent.apk")
        // A plain system app is still matched by certificate.
        Phone.app("com.sys", signers = listOf(a), flags = FLAG_SYSTEM)
        Phone.app("com.sys.upd", signers = listOf(new), flags = FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP)

        val f = Phone.run(KnownSpywareCheck())
        // In order: certificate or file matches, name-only matches, unreadable app files, and the
        // database date. The fifth result is checked only as INFO.
        assertEquals(listOf(FAIL, WARN, INFO, INFO, INFO), f.map { it.status })
        assertEquals("5 app(s) match known spyware", f[0].summary)
        // com.systemservice is absent here because a name alone lands in the warning result
        // instead.
        assertEquals(setOf("com.cert.app", "com.rotated", "com.multi", "com.file.app", "com.sys"), f[0].apps.toSet())
        assertTrue(f[0].detail!!.contains("(com.cert.app)\n  Pegasus — spyware\n  matched: package name, signing certificate"))
        assertTrue(f[0].detail!!.contains("(com.file.app)\n  TheTruthSpy — stalkerware\n  matched: file fingerprint"))
        assertEquals(Guide.TARGETED, f[0].guide)
        assertEquals("1 app(s) use a package name known from spyware", f[1].summary)
        assertEquals(listOf("com.systemservice") to Guide.STALKERWARE, f[1].apps to f[1].guide)
        // User and updated system apps without a readable file; a plain system app is not fingerprinted.
        assertEquals("6 app file(s) could not be read for fingerprinting", f[2].summary)
        assertEquals("Threat database: ${LocalDate.now()}", f[3].summary)
    }

    @Test fun aDatabaseOfUnknownAgeIsStale() {
        // A generated value that is not a date makes the database count as out of date.
        threatDb("unknown", "")
        Phone.app("com.clean")
        val f = Phone.run(KnownSpywareCheck())
        // The results are the clean verdict, the stale-database warning and one INFO.
        assertEquals(listOf(PASS, WARN, INFO), f.map { it.status })
        assertEquals("Threat database is out of date (unknown)", f[1].summary)
        assertTrue(f[1].recommendation!!.startsWith("Connect to the internet"))
    }

    @Test fun behaviourIsReportedFromScoreFiveAndAHiddenWatcherFails() {
        val pwr = shadowOf(Phone.ctx.getSystemService(PowerManager::class.java))
        Phone.secure(ENABLED_ACCESSIBILITY_SERVICES, "a.four/.S:a.five/.S:a.store/.S")
        Phone.app("a.four")  // screen 3 + sideloaded 1
        Phone.app("a.five"); pwr.setIgnoringBatteryOptimizations("a.five", true)  // + background 1
        Phone.app("a.store", installer = "com.android.vending"); pwr.setIgnoringBatteryOptimizations("a.store", true)
        // 3 granted sensitive permissions 2 (a 4th only requested) + no icon 2 + sideloaded 1
        Phone.app("a.perms", granted = listOf(CAMERA, RECORD_AUDIO, READ_SMS), declared = listOf(READ_CONTACTS), icon = false)
        // Scores at 5 or more are reported. a.four totals 4, a.five 5 and a.perms 5. a.store
        // totals 4 because a store install adds nothing.
        val warn = Phone.run(SpywareBehaviourCheck()).single()
        assertEquals(WARN to "2 app(s) combine spyware-like techniques", warn.status to warn.summary)
        assertEquals(setOf("a.five", "a.perms"), warn.apps.toSet())
        assertTrue(warn.detail!!.contains("(a.perms)\n  – 3 sensitive permissions granted\n  – no icon in the app list\n  – installed outside"))
        // Notifications 2 + no icon 2 + sideloaded 1, then device admin in place of notifications: covert.
        Phone.app("a.hidden", icon = false)
        Phone.secure("enabled_notification_listeners", "a.hidden/.L")
        val fail = Phone.run(SpywareBehaviourCheck()).single()
        assertEquals(FAIL to "A hidden app is watching this phone", fail.status to fail.summary)
        // Once the listener is cleared, a.hidden keeps only no-icon 2 and sideloaded 1 until the
        // admin is added below.
        Phone.secure("enabled_notification_listeners", "")
        shadowOf(Phone.ctx.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName("a.hidden", ".A"))
        assertEquals(FAIL, Phone.run(SpywareBehaviourCheck()).single().status)
    }

    @Test fun rootToolFilesFailWhereToolAppsOnlyWarn() {
        // Assumes a host without the tool file and no tool packages installed.
        assertEquals(PASS, Phone.run(RootToolsCheck()).single().status)
        Phone.app("com.topjohnwu.magisk")
        val apps = Phone.run(RootToolsCheck()).single()
        // A known tool package is shown by display name then package and only warns.
        assertEquals(WARN to "• Magisk  (com.topjohnwu.magisk)", apps.status to apps.detail)
        assertEquals(listOf("com.topjohnwu.magisk") to Guide.ROOT_TOOLS, apps.apps to apps.guide)
        // The phone's file system is this host's under Robolectric: the tool file is made, then removed.
        val file = File("/data/local/tmp/re.frida.server")
        // Finds the highest missing ancestor, so cleanup removes only directories this test
        // creates.
        val top = generateSequence(file) { it.parentFile }.last { !it.exists() }
        try {
            file.parentFile.mkdirs()
            assertTrue(file.createNewFile())
            val files = Phone.run(RootToolsCheck()).single()
            // A tool file on disk turns the verdict into FAIL and is listed by path after the app.
            assertEquals(FAIL to "• Magisk  (com.topjohnwu.magisk)\n• ${file.path}", files.status to files.detail)
        } finally { top.deleteRecursively() }
    }
}
