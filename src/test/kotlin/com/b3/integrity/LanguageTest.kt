/*
 * Checks the EN/LT toggle on screen and in ScanViewModel. The first test switches language in a
 * running activity. It then sets I18n's private _lang field back to English to play a fresh
 * process, and relaunches to see the stored choice applied. The second test toggles during a scan
 * and waits for the scan to finish. Both start in English with the ThreatDb cache dropped, and end
 * in English with the main looper idled.
 */
package com.b3.integrity

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.b3.integrity.checks.threats.ThreatDb
import com.b3.integrity.core.CheckRegistry
import com.b3.integrity.core.I18n
import com.b3.integrity.ui.ScanViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J4: the EN/LT toggle in the app bar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class LanguageTest {
    @get:Rule(order = 0) val freshViewModels = AppLauncher.freshViewModels()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun reset() {
        I18n.set(app, I18n.EN)
        ThreatDb.invalidate()
    }

    /** Back to English while the main looper still runs: a later test that writes the language
     *  outside Compose would otherwise leave Compose's snapshot dispatch stuck for every test after it. */
    @After fun english() {
        I18n.set(app, I18n.EN)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts() = AppLauncher.screenTexts(rule)

    @Test fun toggleSwitchesTabsButtonsAndResultsAndIsKeptOnTheNextStart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            AppLauncher.click(rule, "Run integrity scan")
            AppLauncher.settle(rule)
            // Titles are read through CheckRegistry in the current language, so the two lists
            // differ after the toggle.
            val english = CheckRegistry.all.map { it.title }
            AppLauncher.click(rule, "LT")
            AppLauncher.settle(rule)
            val lithuanian = CheckRegistry.all.map { it.title }
            val shown = texts()
            assertTrue(shown.containsAll(listOf("Patikra", "Gili patikra", "Saugykla", "EN", "Skenuoti dar kartą", "Bendrinti ataskaitą")))
            assertTrue(shown.containsAll(lithuanian))
            // Every English title that changed is gone from the screen, and so is the English
            // rescan button.
            assertTrue((english - lithuanian.toSet()).none { it in shown } && "Scan again" !in shown)
        }
        // A new process starts in English until I18n.init reads the stored choice.
        @Suppress("UNCHECKED_CAST")
        (I18n::class.java.getDeclaredField("_lang").apply { isAccessible = true }.get(I18n) as MutableState<String>).value = I18n.EN
        // Lithuanian shows again although _lang was English, so the launch read the stored choice.
        ActivityScenario.launch(MainActivity::class.java).use {
            AppLauncher.settle(rule)
            assertTrue(texts().containsAll(listOf("Patikra", "Vykdyti patikrą", "EN")))
        }
    }

    @Test fun toggleDuringAScanDoesNotRestartIt() {
        val vm = ScanViewModel(app)
        vm.startScan()
        val running = vm.state.value
        I18n.toggle(app)
        // relocalizeIfScanned during a running scan leaves the very same state object, as
        // assertSame checks.
        vm.relocalizeIfScanned()
        assertSame(running, vm.state.value)
        // Polls for up to two minutes, idling the main looper so the scan's posted work can run.
        val end = System.currentTimeMillis() + 120_000
        while (vm.state.value.running && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The finished scan holds one result per registered check, in registry order.
        assertEquals(CheckRegistry.all.map { it.id }, vm.state.value.results.map { it.id })
    }
}
