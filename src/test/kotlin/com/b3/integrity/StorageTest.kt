/*
 * Tests the Storage tab of MainActivity against shadowed storage statistics. It covers apps listed
 * by size, the volume's used and free bytes before and after cleaning the app's own cache, and the
 * intents for other apps' caches and app info. It also covers the usage-access gate and the reload
 * when the activity resumes, plus StorageRepo.formatBytes units under a locale with a comma
 * decimal separator. Helpers install packages with given code and data sizes, each with 1 MB of
 * cache, and set the usage-stats app-op mode.
 */
package com.b3.integrity

import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import com.b3.integrity.core.I18n
import com.b3.integrity.storage.StorageRepo
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StorageTest {
    @get:Rule(order = 0) val freshViewModels = AppLauncher.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read through the rule's activity, so it is only valid once the activity has started.
     */
    private val app get() = rule.activity.application
    private val stats get() = shadowOf(app.getSystemService(StorageStatsManager::class.java))
    private val MB = 1L shl 20
    private val GB = 1L shl 30

    @Before fun english() = I18n.set(app, I18n.EN)

    /**
     * Sizes are in MB, and every app also gets exactly 1 MB of cache.
     */
    private fun install(pkg: String, label: String, appMb: Long, dataMb: Long) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        stats.addStorageStats(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle(),
            StorageStats().apply { codeBytes = appMb * MB; dataBytes = dataMb * MB; cacheBytes = MB })
    }

    private fun openTab(): List<String> {
        AppLauncher.click(rule, "Storage"); AppLauncher.settle(rule)
        return AppLauncher.screenTexts(rule)
    }

    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    private fun opened() = shadowOf(app).nextStartedActivity

    @Test fun tabListsAppsBySizeCleansOwnCacheAndOpensAppInfo() {
        install("com.a.notes", "Notes", 1, 1)
        install("com.b.camera", "Camera", 6, 4)
        install("com.c.maps", "Maps", 40, 10)
        install("com.d.camera", "Camera", 3, 2)  // same label, other package
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // 16 GB free of 64 GB gives the "Used 48.0 GB" line.
        stats.setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 16 * GB, 64 * GB)
        val cache = listOf(File(app.cacheDir, "a.bin"), File(app.cacheDir, "thumbs/b.bin"))
        cache[1].parentFile!!.mkdirs()
        // 1024 plus 512 bytes of own cache, which is reported as 1.5 KB cleared.
        cache[0].writeBytes(ByteArray(1024)); cache[1].writeBytes(ByteArray(512))

        val screen = openTab()
        assertTrue(screen.toString(), "Used 48.0 GB of 64.0 GB · 16.0 GB free" in screen)
        val rows = screen.filter { it in setOf("Maps", "Camera", "Notes") }
        // Maps shows app 40, data 10 and cache 1 with a 50.0 MB total, so rows are ordered by code
        // plus data bytes, largest first: Maps 50, Camera 10, Camera 5, Notes 2. Both Camera
        // packages keep their own row.
        assertEquals(listOf("Maps", "Camera", "Camera", "Notes"), rows)
        assertTrue("App 40.0 MB · data 10.0 MB · cache 1.0 MB" in screen && "50.0 MB" in screen)

        // The system would now report the freed space: the volume card reads it again.
        stats.setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 20 * GB, 64 * GB)
        AppLauncher.click(rule, "Clean app cache"); AppLauncher.settle(rule)
        val after = AppLauncher.screenTexts(rule)
        assertTrue(after.toString(), "Cleared 1.5 KB of app cache" in after && "Used 44.0 GB of 64.0 GB · 20.0 GB free" in after)
        // Both files are gone, including the one in the subdirectory.
        assertFalse(cache.any { it.exists() })

        AppLauncher.click(rule, "Other apps' caches")
        // Other apps' caches opens the system storage manager, since the app cleans only its own
        // cache.
        assertEquals(StorageManager.ACTION_MANAGE_STORAGE, opened().action)
        AppLauncher.click(rule, "Maps")
        // Tapping a row opens that package's app-info screen.
        opened().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.c.maps", it.action to "${it.data}") }
    }

    @Test fun withoutUsageAccessTheCardShowsNoRowsAndReturningFromSettingsLists() {
        install("com.c.maps", "Maps", 40, 10)
        usageAccess(AppOpsManager.MODE_DEFAULT)  // as on a phone until the user allows it
        val screen = openTab()
        assertTrue(screen.toString(), "See what each app takes" in screen)
        // Without usage access no app rows are listed, only the prompt to allow it.
        assertFalse("Maps" in screen)

        AppLauncher.click(rule, "Allow usage access")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened().action)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Moving to STARTED and then RESUMED replays the resume that follows a return from
        // settings, and the tab reads the access mode again at that point.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        AppLauncher.settle(rule)
        val back = AppLauncher.screenTexts(rule)
        assertTrue(back.toString(), "Maps" in back && "See what each app takes" !in back)
    }

    @Test fun formatBytesUnitsWhateverThePhonesLocale() {
        val before = Locale.getDefault()
        Locale.setDefault(Locale("lt", "LT"))  // a comma decimal separator
        try {
            // Units step by 1024 and stop at TB, so 1024 TB stays "1024.0 TB". Below 1 KB the
            // value is whole bytes. The decimal point is a dot despite the lt-LT default.
            assertEquals(
                listOf("0 B", "1023 B", "1.0 KB", "1.5 KB", "5.0 MB", "1.5 GB", "2.0 TB", "1024.0 TB"),
                listOf(0L, 1023L, 1024L, 1536L, 5 * MB, 3 * GB / 2, 2048 * GB, 1024 * 1024 * GB).map(StorageRepo::formatBytes),
            )
        } finally { Locale.setDefault(before) }
    }
}
