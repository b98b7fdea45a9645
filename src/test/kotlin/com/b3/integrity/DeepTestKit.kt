package com.b3.integrity

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.b3.integrity.checks.threats.ThreatDb
import com.b3.integrity.deep.ForensicAnalyzer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue

// Shared by the deep-scan tests (J5, J6).

val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** A small bug report in dumpstate's layout: an unlocked bootloader, the Pegasus process and package
 *  of the bundled seed, a rooting tool, a stalkerware domain in the log, app verification off. */
val REPORT = """
    |== dumpstate: 2025-01-01 10:00:00
    |------ SYSTEM PROPERTIES (getprop) ------
    |[ro.boot.verifiedbootstate]: [orange]
    |[ro.boot.flash.locked]: [0]
    |------ PROCESSES AND THREADS (ps -A -T -Z -O pri,nice,rtprio,sched,pcy,time) ------
    |LABEL USER PID TID PPID VSZ RSS WCHAN ADDR S PRI NI RTPRIO SCH PCY TIME CMD
    |u:r:untrusted_app:s0 u0_a99 4321 4321 700 0 0 0 0 S 19 0 - 0 fg 00:00:01 com.network.android
    |------ DUMPSYS (/system/bin/dumpsys) ------
    |DUMP OF SERVICE package:
    |  Package [com.network.android] (1a2b):
    |    User 0: ceDataInode=1 installed=true hidden=false
    |  Package [com.topjohnwu.magisk] (3c4d):
    |    installerPackageName=com.android.vending
    |    User 0: ceDataInode=2 installed=true hidden=false
    |DUMP OF SERVICE settings:
    |_id:7 name:package_verifier_enable pkg:android value:0 default:1
    |------ SYSTEM LOG (logcat -v threadtime -d *:v) ------
    |01-01 10:00:00.000  99  99 I Net: GET https://protocol.thetruthspy.com/api
    |""".trimMargin()

fun zipOf(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { z -> for ((name, text) in entries) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
}.toByteArray()

/** Puts a threat database with these buckets where the app keeps its downloaded copy (newer than the seed, so it wins). */
fun useDb(buckets: String) {
    File(ctx.filesDir, "ioc/threats.json").apply { parentFile!!.mkdirs() }.writeText(
        """{"generated":"2999-01-01","sources":"test","feeds":[],
        "threats":[{"name":"Spy","kind":"spyware"},{"name":"Stalk","kind":"stalkerware"}],$buckets}""")
    ThreatDb.invalidate()
}

fun analyzer() = ForensicAnalyzer(ThreatDb.load(ctx), ctx.packageName)

/** Every finding of the result [id], each as "STATUS summary" and its detail lines. */
fun ForensicAnalyzer.says(id: String) = results().first { it.id == id }.findings
    .joinToString("\n") { f -> "${f.status} ${f.summary}" + (f.detail?.let { "\n$it" } ?: "") }

fun ComposeTestRule.assertShows(vararg texts: String) {
    val screen = AppLauncher.screenTexts(this)
    for (t in texts) assertTrue("not on screen: $t\n$screen", screen.any { t in it })
}

fun ComposeTestRule.type(label: String, text: String) =
    onAllNodes(hasText(label) and hasSetTextAction())[0].performTextInput(text)
