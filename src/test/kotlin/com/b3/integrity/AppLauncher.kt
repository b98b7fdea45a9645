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
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The app's start on this machine: Robolectric stands in for the phone. Starts MainActivity
 * (with -Dshare=FILE shared into it), clicks the controls named in -Dclick="A,B" in turn, waits
 * until the screen settles, prints every text on screen and saves target/screen.png.
 * Run: mvn -B -q test -Dtest=AppLauncher [-Dshare=…] [-Dclick=…]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        RuntimeEnvironment.setQualifiers("w411dp-h${System.getProperty("height", "1400")}dp")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("share")?.takeIf { it.isNotBlank() }?.let { path ->
            intent.setAction(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path).absoluteFile))
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle(rule)
            for (label in System.getProperty("click", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                println("> click \"$label\"")
                click(rule, label)
                settle(rule)
            }
            println("=== screen ===")
            screenTexts(rule).forEach { println(it) }
            scenario.onActivity { activity ->
                val shot = File(System.getProperty("shot.dir", "target"), "screen.png")
                save(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, shot)
                println("screenshot -> ${shot.absolutePath}")
            }
        }
    }

    companion object {
        private val busy = SemanticsMatcher("busy") {
            it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate
        }

        /** Waits until no indeterminate progress indicator is left (scans run on background threads). */
        fun settle(rule: ComposeTestRule, timeoutMs: Long = 120_000) {
            rule.waitForIdle()
            rule.waitUntil(timeoutMs) { rule.onAllNodes(busy).fetchSemanticsNodes().isEmpty() }
            rule.waitForIdle()
        }

        /** Clicks the first node showing [label], scrolling a list to it when needed. */
        fun click(rule: ComposeTestRule, label: String) {
            val matcher = hasText(label, substring = true)
            if (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
                rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(matcher)
            }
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
