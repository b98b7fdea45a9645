package com.b3.integrity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.security.Security
import platform.AndroidCAStore

/**
 * The app's start on this machine: Robolectric stands in for the phone. Starts MainActivity
 * (with -Dshare=FILE shared into it), takes the steps in -Dclick="A,B,Field label=text" in turn
 * (clicks the control showing that text, or types into the field with that label), waits until the screen settles, prints every text on screen and the
 * screens the app asked the system to open, and saves target/screen.png.
 * Run: mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dshare=…] [-Dclick=…]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        Security.addProvider(AndroidCAStore()) // the phone's trusted credentials, as the platform registers them at boot
        RuntimeEnvironment.setQualifiers("w411dp-h${System.getProperty("height", "2600")}dp")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("share")?.takeIf { it.isNotBlank() }?.let { path ->
            intent.setAction(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path).absoluteFile))
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle(rule)
            for (label in System.getProperty("click", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                if ('=' in label) {
                    println("> type \"$label\"")
                    rule.onAllNodes(hasText(label.substringBefore('=')) and hasSetTextAction())[0]
                        .performTextInput(label.substringAfter('='))
                } else {
                    println("> click \"$label\"")
                    click(rule, label)
                }
                settle(rule)
            }
            println("=== screen ===")
            screenTexts(rule).forEach { println(it) }
            val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            generateSequence { app.nextStartedActivity }.forEach { started ->
                val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                println("=== opened: ${started.action} ${started.data ?: ""} ${inner?.action ?: ""}")
                (inner ?: started).getStringExtra(Intent.EXTRA_TEXT)?.let { println(it) }
            }
            scenario.onActivity { activity ->
                val shot = File(System.getProperty("shot.dir", "target"), "screen.png")
                save(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, shot)
                println("screenshot -> ${shot.absolutePath}")
            }
        }
    }

    companion object {
        /** Robolectric makes an Application per test, but lifecycle's AndroidViewModelFactory keeps
         *  the first one (robolectric#6251): the app's ViewModels would read an earlier test's phone. */
        fun freshViewModels(): TestRule = object : ExternalResource() {
            override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .run { isAccessible = true; set(null, null) }
        }

        private val busy = SemanticsMatcher("busy") {
            it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate
        }

        /** Waits until no indeterminate progress indicator is left and the texts stop changing
         *  (scans and pairing run on background threads). */
        fun settle(rule: ComposeTestRule, timeoutMs: Long = 120_000) {
            val end = System.currentTimeMillis() + timeoutMs
            var last = emptyList<String>()
            var stable = 0
            while (stable < 4 && System.currentTimeMillis() < end) {
                rule.waitForIdle()
                val now = screenTexts(rule)
                stable = if (now == last && rule.onAllNodes(busy).fetchSemanticsNodes().isEmpty()) stable + 1 else 0
                last = now
                Thread.sleep(250)
            }
        }

        /** Clicks the first node showing [label] (exactly, else as part of its text), scrolling a list to it when needed. */
        fun click(rule: ComposeTestRule, label: String) {
            val matcher = listOf(hasText(label), hasText(label, substring = true))
                .firstOrNull { rule.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
                ?: hasText(label).also { rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(it) }
            rule.onAllNodes(matcher)[0].performClick()
        }

        fun screenTexts(rule: ComposeTestRule): List<String> =
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().map { n -> n.config[SemanticsProperties.Text].joinToString(" ") }

        fun save(root: View, dialog: View?, out: File) {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            root.draw(canvas)
            dialog?.let {
                canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
                it.draw(canvas)
            }
            out.parentFile?.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
