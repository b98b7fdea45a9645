/*
 * Runs MainActivity end to end on the ways a bug report can arrive. It can be shared as one
 * stream, picked in the system file picker, shared among several files, or opened from a provider
 * that yields no stream. start() launches with a given intent, lets a test act on the scenario,
 * and checks one expected text before the scenario closes. Each test begins with the ThreatDb
 * cache dropped and a tall window. The report content is the shared REPORT text, zipped by zipOf.
 */
package com.b3.integrity

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.b3.integrity.AppLauncher.Companion.click
import com.b3.integrity.AppLauncher.Companion.settle
import com.b3.integrity.checks.threats.ThreatDb
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J5: a bug report shared, opened or picked into the app → BugreportSource → ForensicAnalyzer → the Deep tab's cards. */
@RunWith(RobolectricTestRunner::class)
class DeepBugreportTest {
    @get:Rule(order = 0) val freshViewModels = AppLauncher.freshViewModels()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Before fun setUp() {
        ThreatDb.invalidate()
        RuntimeEnvironment.setQualifiers("w411dp-h3000dp")
    }

    /**
     * Settling again after the steps lets a picked or shared file be analysed before the text is
     * checked.
     */
    private fun start(intent: Intent, expect: String, steps: (ActivityScenario<MainActivity>) -> Unit = {}) =
        ActivityScenario.launch<MainActivity>(intent).use { settle(rule); steps(it); settle(rule); rule.assertShows(expect) }

    private fun app() = Intent(ctx, MainActivity::class.java)

    @Test fun sharedReportZipShowsProgressThenOneCardPerArea() {
        val uri = Uri.parse("content://com.b3.test/bugreport-x.zip")
        val pipe = PipedOutputStream()
        // The pipe's 64 KiB (1 shl 16) buffer lets the test write the whole small zip without
        // blocking, while the app's read waits until data arrives.
        shadowOf(ctx.contentResolver).registerInputStream(uri, PipedInputStream(pipe, 1 shl 16))
        val send = app().setAction(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri)
        ActivityScenario.launch<MainActivity>(send).use {
            // The report is still arriving: the Deep tab is up and its outcome card shows the progress line.
            rule.waitUntil(20_000) { AppLauncher.screenTexts(rule).any { it == "Updating threat database…" } }
            rule.assertShows("2 · Analyse a bug report", "Bug report")
            // Closing the pipe through use ends the stream, so the reader reaches the end of the
            // zip.
            pipe.use { p -> p.write(zipOf("bugreport-x.txt" to REPORT)) }
            settle(rule)
            rule.assertShows(
                "1 passed · 1 warnings · 3 failed",
                "2 trace(s) of known spyware in the system",
                "Bootloader is unlocked or the system failed verification (orange)",
                "1 sign(s) of rooting or hooking tools",
                "No program is running from a temporary folder",
                "1 protection(s) switched off",
                "1 app(s) were installed without any app store",
                "A clean deep scan lowers the odds; it is not proof",
            )
            // Opening this card shows the evidence behind its findings: the process row, the
            // package line and the domain seen in the log.
            click(rule, "Traces of known spyware")
            settle(rule)
            rule.assertShows(
                "• running process \"com.network.android\" (u0_a99)\n  Pegasus (NSO Group)",
                "• installed package com.network.android (user 0)\n  Pegasus (NSO Group)",
                "• protocol.thetruthspy.com — TheTruthSpy (×1)",
            )
        }
    }

    /** A provider that has nothing to hand out: ContentResolver.openInputStream returns null. */
    class EmptyProvider : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun pickedSentAndOpenedFilesTakeTheirOwnRoutes() {
        val dir = File(ctx.cacheDir, "in").apply { mkdirs() }
        val notes = Uri.fromFile(File(dir, "notes.txt").apply { writeText("shopping list\n") })
        val zip = Uri.fromFile(File(dir, "bugreport-y.zip").apply { writeBytes(zipOf("bugreport-y.txt" to REPORT)) })

        // Deep tab, method 2: "Choose file" opens the system picker, and the picked file is analysed.
        start(app(), "This file is not an Android bug report. Pick the bugreport-….zip the system created.") { scenario ->
            click(rule, "Deep scan"); settle(rule)
            click(rule, "Choose file")
            scenario.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
                // Returning notes.txt, which holds no report, produces the not-a-bug-report
                // message expected by start.
                shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().setData(notes))
            }
        }

        // Several files shared at once: the .zip is analysed even when it is not the first.
        start(app().setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(notes, zip)), "1 passed · 1 warnings · 3 failed")

        // Opened (ACTION_VIEW) from a provider that cannot hand the file over.
        Robolectric.setupContentProvider(EmptyProvider::class.java, "com.b3.test.empty")
        // EmptyProvider serves this authority and returns no file, so opening the stream fails and
        // the app says it could not open the file.
        start(app().setAction(Intent.ACTION_VIEW).setData(Uri.parse("content://com.b3.test.empty/bugreport-z.zip")),
            "Could not open the file.")
    }
}
