/*
 * Checks how a bug report becomes ForensicAnalyzer findings, and compares each result id with the
 * English text that says() renders from it. read() hands raw bytes to BugreportSource.analyze
 * together with a fresh analyzer. It returns analyze's Boolean answer paired with that analyzer,
 * so a test can assert both whether the input counted as a report and what was found. The other
 * tests skip the reader and feed PackageDumpParser or the analyzer's prop, pkg, text, process and
 * file calls directly. Every test starts and ends with the ThreatDb cache dropped, so a database
 * written by useDb is loaded fresh.
 */
package com.b3.integrity

import com.b3.integrity.checks.threats.ThreatDb
import com.b3.integrity.core.I18n
import com.b3.integrity.core.Severity.FAIL
import com.b3.integrity.core.Severity.INFO
import com.b3.integrity.core.Severity.PASS
import com.b3.integrity.deep.BugreportSource
import com.b3.integrity.deep.ForensicAnalyzer
import com.b3.integrity.deep.ForensicAnalyzer.Pkg
import com.b3.integrity.deep.ForensicAnalyzer.UserState
import com.b3.integrity.deep.PackageDumpParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J5's rules: reading a report (BugreportSource, PackageDumpParser) and ForensicAnalyzer's branches. */
@RunWith(RobolectricTestRunner::class)
class BugreportRulesTest {
    /**
     * English is forced because every expected string below uses the English wording.
     */
    @Before fun setUp() { ThreatDb.invalidate(); I18n.set(ctx, I18n.EN) }
    @After fun tearDown() = ThreatDb.invalidate()

    /**
     * The analyzer is created before the call, so the instance that analyze filled is the one
     * returned; the trailing lambda is passed as a no-op.
     */
    private fun read(bytes: ByteArray) = analyzer().let { BugreportSource.analyze(bytes.inputStream(), it) {} to it }

    @Test fun zipOrBareTextIsReadAndOtherFilesAreNoReport() {
        val props = "------ SYSTEM PROPERTIES (getprop) ------\n[ro.boot.verifiedbootstate]: [%s]\n"
        val (text, fromText) = read(props.format("green").toByteArray())
        assertTrue(text)
        assertEquals("PASS Verified boot: stock system, bootloader locked", fromText.says("deep.boot"))
        // In a zip only bugreport-*.txt is read, found by its last path segment.
        val (zip, fromZip) = read(zipOf("notes.txt" to props.format("orange"), "FS/bugreport-p-1.txt" to props.format("green")))
        assertTrue(zip)
        // The PASS comes from the green copy, so notes.txt, which says orange, was never read.
        assertEquals("PASS Verified boot: stock system, bootloader locked", fromZip.says("deep.boot"))
        // The entry's name starts right but ends in .log, so the zip holds nothing to read and
        // analyze answers false.
        assertFalse(read(zipOf("bugreport-p.log" to props.format("green"))).first)
        assertFalse(read("shopping list\n[ro.boot.verifiedbootstate]: [green]\n".toByteArray()).first)
    }

    @Test fun sectionsSwitchOnHeadersAndEveryPackageIsFlushed() {
        // Trace: the footer line keeps getprop open, so ro.secure is read. The row with PID 30 and
        // TID 31 is a thread and is dropped, and ro.debuggable sits under the process header, so
        // it is ignored. The settings dump ends the first package, and the row without _id: is
        // skipped. The SYSTEM LOG header ends the second package, and the _id: row and the Package
        // line inside the log are neither a setting nor a package. Each User 10 line comes before
        // any package in its dump.
        val report = """
            |------ SYSTEM PROPERTIES (getprop) ------
            |[ro.build.tags]: [test-keys]
            |------ 0.01s was the duration of 'SYSTEM PROPERTIES' ------
            |[ro.secure]: [0]
            |------ PROCESSES AND THREADS (ps -A -T -Z) ------
            |u:r:magisk:s0 root 9 9 1 0 0 0 0 S 19 0 - 0 fg 00:00:00 magiskd
            |u:r:untrusted_app:s0 u0_a1 30 31 1 0 0 0 0 S 19 0 - 0 fg 00:00:00 frida-server
            |[ro.debuggable]: [1]
            |DUMP OF SERVICE package:
            |  Package [com.topjohnwu.magisk] (1):
            |DUMP OF SERVICE settings:
            |_id:1 name:package_verifier_user_consent pkg:com.android.vending value:-1 default:1 defaultSystemSet:true
            |name:upload_apk_enable pkg:android value:0
            |DUMP OF SERVICE package:
            |    User 10: ceDataInode=7 installed=true hidden=true
            |  Package [me.weishu.kernelsu] (2):
            |------ SYSTEM LOG ------
            |_id:2 name:package_verifier_enable pkg:android value:0
            |  Package [com.kingo.root] (3):
            |DUMP OF SERVICE package:
            |    User 10: ceDataInode=8 installed=true hidden=true
            |  Package [eu.chainfire.supersu] (4):""".trimMargin()
        val (ok, a) = read(report.toByteArray())
        assertTrue(ok)
        // A thread row (PID ≠ TID) is no process; a package ends at the next service, the next
        // section, or the end of the file; a package line outside the package dump is no package.
        assertEquals("""
            |FAIL 5 sign(s) of rooting or hooking tools
            |• running process "magiskd" (root) — Magisk
            |• process in a root-only security context: magiskd [u:r:magisk:s0]
            |• installed app com.topjohnwu.magisk — Magisk
            |• installed app me.weishu.kernelsu — KernelSU
            |• installed app eu.chainfire.supersu — SuperSU""".trimMargin(), a.says("deep.tools"))
        // A flushed package takes no lines from the next package dump.
        assertTrue(a.says("deep.apps"), a.says("deep.apps").startsWith("PASS"))
        // A duration footer keeps the section; a property outside it is not read.
        assertTrue(a.says("deep.boot"), a.says("deep.boot").endsWith(
            "WARN This is a development or debug build of Android\n• ro.secure=0\n• ro.build.tags=test-keys"))
        // Settings are read from "_id:" rows of the settings dump only, without the default.
        assertEquals("WARN 1 protection(s) switched off\n• Play Protect scanning was declined (package_verifier_user_consent=-1)",
            a.says("deep.settings"))
    }

    @Test fun packageDumpGivesUsersHiddenAndInstaller() {
        val got = mutableListOf<Pkg>()
        val parser = PackageDumpParser { got += it }
        """
        |    User 0: ceDataInode=9 installed=true hidden=true
        |  Package [a.spy] (1):
        |    flags=[ HAS_CODE ALLOW_CLEAR_USER_DATA ]
        |    installerPackageName=null
        |    User 0: ceDataInode=1 installed=true hidden=false suspended=false
        |    User 10: ceDataInode=2 installed=true hidden=true suspended=false
        |  Package [b.sys] (2):
        |    flags=[ SYSTEM HAS_CODE ]
        |    installerPackageName=com.android.vending
        |    User 0: ceDataInode=3 installed=true hidden=true
        |  Package [c.gone] (3):
        |    User 0: ceDataInode=4 installed=false hidden=true
        |  Package [d.cable] (4):
        |    installerPackageName=com.android.shell
        |    User 0: ceDataInode=5 installed=true hidden=false
        |  Package [com.b3.integrity] (5):
        |    User 0: ceDataInode=6 installed=true hidden=false""".trimMargin().lines().forEach(parser::feed)
        // The last package has no later header, so only flush delivers it.
        parser.flush()
        val u = { installed: Boolean, hidden: Boolean -> UserState(installed, hidden) }
        // The leading User 0 line comes before any Package and belongs to none. The SYSTEM flag
        // sets the second field, installerPackageName=null reads as null, and the suspended field
        // is not kept.
        assertEquals(listOf(
            Pkg("a.spy", false, null, mapOf(0 to u(true, false), 10 to u(true, true))),
            Pkg("b.sys", true, "com.android.vending", mapOf(0 to u(true, true))),
            Pkg("c.gone", false, null, mapOf(0 to u(false, true))),
            Pkg("d.cable", false, "com.android.shell", mapOf(0 to u(true, false))),
            Pkg("com.b3.integrity", false, null, mapOf(0 to u(true, false))),
        ), got)
        // System apps and this app are left out; hidden counts only where installed; user 0 is no extra profile.
        val a = analyzer().apply { got.forEach(::pkg) }
        // Trace: b.sys is a system app, so its hidden user 0 and store install are skipped. c.gone
        // is installed for no user and appears in no list. a.spy is hidden only for user 10 and
        // has no installer. d.cable came from the shell, so it and a.spy count as installed
        // without a store.
        assertEquals("""
            |WARN 1 installed app(s) are hidden from the system's app list
            |• a.spy
            |INFO 1 app(s) live in other profiles
            |• a.spy (profile 10)
            |INFO 2 app(s) were installed without any app store
            |• a.spy
            |• d.cable""".trimMargin(), a.says("deep.apps"))
    }

    @Test fun logTokensWalkUpToParentDomainsAndAnIpWinsOverADomain() {
        useDb(""""domains":{"evil.example.net":0,"10.9.8.7":1,"com":1},"ips":{"10.9.8.7":0}""")
        val a = analyzer()
        listOf(
            "D/Net: GET https://A.B.Evil.Example.NET/x",   // parent of the name, any case
            "dns x.evil.example.net.",                      // last token of the line, trailing dot
            "peer 10.9.8.7:443 up",                         // listed as IP (spyware) and as domain (stalkerware)
            "visit shop.com",                               // a bare top-level domain is never looked up
        ).forEach(a::text)
        // The first two lines both reduce to evil.example.net, giving ×2 with only the first line
        // quoted. The IP comes out as Spy from the ips bucket, not Stalk, and shop.com yields
        // nothing although com is listed.
        assertEquals("""
            |FAIL System logs mention 2 address(es) used by known spyware
            |• evil.example.net — Spy (×2)
            |  D/Net: GET https://A.B.Evil.Example.NET/x
            |
            |• 10.9.8.7 — Spy (×1)
            |  peer 10.9.8.7:443 up""".trimMargin(), a.says("deep.indicators"))
    }

    @Test fun verifiedBootPassesGreenAndLockedYellowOnly() {
        // Reads the status of the first finding of results()[1], so this helper depends on
        // verified boot being the second result.
        fun boot(vararg props: Pair<String, String>) =
            analyzer().apply { props.forEach { prop(it.first, it.second) } }.results()[1].findings.first().status
        val vb = "ro.boot.verifiedbootstate"; val flash = "ro.boot.flash.locked"; val vbmeta = "ro.boot.vbmeta.device_state"
        // Cases: green passes even with flash.locked=0. Yellow passes when either lock property
        // says locked, but an explicit flash.locked=0 fails it even with vbmeta locked. Orange
        // fails although flash is locked, and with no properties the result is INFO.
        assertEquals(PASS, boot(vb to "green", flash to "0"))
        assertEquals(PASS, boot(vb to "yellow", flash to "1"))
        assertEquals(PASS, boot(vb to "yellow", vbmeta to "locked"))
        assertEquals(FAIL, boot(vb to "yellow", flash to "0", vbmeta to "locked"))
        assertEquals(FAIL, boot(vb to "orange", flash to "1"))
        assertEquals(INFO, boot())
    }

    @Test fun stagingPassDependsOnWhetherTheFolderWasListed() {
        assertEquals("PASS No program is running from a temporary folder\nA bug report does not list the folder's files; the direct scan does.",
            analyzer().says("deep.staging"))
        assertEquals("PASS Temporary staging folder is empty", analyzer().apply { stagingListed = true }.says("deep.staging"))
        // Trace: only x.apk is under /data/local/tmp/, since /data/localx/ merely shares a prefix.
        // pay is caught by its command line though its name is sh, run by its name, and the kernel
        // thread matches nothing, giving two processes and one file.
        val a = analyzer().apply {
            stagingListed = true
            file("/data/local/tmp/x.apk"); file("/data/localx/y")
            process("shell", "sh", null, "/data/local/tmp/pay -q")    // the command line tells where it started from
            process("u0_a1", "/data/local/tmp/run")
            process("root", "[kworker/0:1]")
        }
        assertEquals("""
            |FAIL 2 program(s) running from a temporary folder
            |• /data/local/tmp/pay -q (shell)
            |• /data/local/tmp/run (u0_a1)
            |WARN 1 file(s) left in the temporary staging folder
            |• /data/local/tmp/x.apk""".trimMargin(), a.says("deep.staging"))
    }
}
