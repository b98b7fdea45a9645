/*
 * Drives the Deep scan tab of MainActivity through pairing with Wireless debugging and a scan over
 * the resulting link, and also checks ShellSource and AdbLink's stored identity directly. The
 * tests share process-wide state: the b3.adb.* system properties, AdbPairing.state and the AdbLink
 * singleton, which reset restores before and after each test. b3.adb.path points the app at a
 * folder of shell scripts named after the commands it runs. Each script's output is what the scan
 * reads, and any settings write lands in a log file the test inspects. deepTab launches the
 * activity and opens the tab before running a test's steps.
 */
package com.b3.integrity

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.b3.integrity.AppLauncher.Companion.click
import com.b3.integrity.AppLauncher.Companion.settle
import com.b3.integrity.checks.threats.ThreatDb
import com.b3.integrity.core.I18n
import com.b3.integrity.deep.AdbLink
import com.b3.integrity.deep.AdbPairing
import com.b3.integrity.deep.ShellSource
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/** J6: pairing with Wireless debugging and scanning over it (the phone is this machine, see stubs/). */
@RunWith(RobolectricTestRunner::class)
class DeepAdbTest {
    /**
     * Order 0 makes this the outer rule, so the fresh view models wrap the compose rule.
     */
    @get:Rule(order = 0) val freshViewModels = AppLauncher.freshViewModels()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val props = listOf("b3.adb.pairing", "b3.adb.trusted", "b3.adb.path")

    @Before fun setUp() {
        // reset runs here as well, so each test starts from Idle, with no AdbLink instance and no
        // cached ThreatDb, whatever ran before it.
        reset()
        I18n.set(ctx, I18n.EN)
        RuntimeEnvironment.setQualifiers("w411dp-h3000dp")
        System.setProperty("b3.adb.pairing", "37001:123456")   // the phone's pairing dialog is open
    }

    @After fun reset() {
        props.forEach(System::clearProperty)
        AdbPairing.state.value = AdbPairing.State.Idle
        ThreatDb.invalidate()
        dropLink()
    }

    /** A new start of the app: the AdbLink singleton is gone, its files stay. */
    private fun dropLink() = AdbLink::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    private fun deepTab(steps: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)).use {
            // The steps run inside use, so the scenario is closed even when an assertion in them
            // fails.
            settle(rule); click(rule, "Deep scan"); settle(rule); steps(it)
        }

    private fun tap(label: String) {
        rule.onNode(hasText(label) and hasClickAction() and !isSelectable()).performClick()   // not the tab of that name
        settle(rule)
    }

    @Test fun pairWithCodeThenScanShowsResultsFromThePhonesShell() {
        val dir = File(ctx.cacheDir, "phone").apply { mkdirs() }
        fun sh(name: String, body: String) = File(dir, name).apply { writeText("#!/bin/sh\n$body\n"); setExecutable(true) }
        // Together the scripts report an orange boot state, a running service property, permissive
        // SELinux, one app process and its package, one log line and one staged file.
        sh("getprop", "echo '[ro.boot.verifiedbootstate]: [orange]'; echo '[init.svc.magisk]: [running]'")
        sh("getenforce", "echo Permissive")
        sh("ps", "echo 'LABEL USER PID NAME ARGS'; echo 'u:r:untrusted_app:s0 u0_a7 4242 com.network.android com.network.android'")
        sh("dumpsys", "[ \"$1\" = package ] && printf '  Package [com.network.android] (5e):\\n    User 0: ceDataInode=1 installed=true hidden=false\\n'; true")
        // settings list global reports verification off; any other settings call, such as put, is
        // appended to put.log so the test can tell whether the app wrote a setting.
        sh("settings", "if [ \"$1\" = list ]; then [ \"$2\" = global ] && echo package_verifier_enable=0; else echo \"$*\" >> '$dir/put.log'; fi; true")
        sh("logcat", "echo 'I/Net: GET https://protocol.thetruthspy.com/api'")
        sh("find", "echo /data/local/tmp/drop.apk")
        System.setProperty("b3.adb.path", dir.path)
        deepTab {
            rule.assertShows("Not paired yet.")
            // The typed code and port match the pairing property set in setUp, which is why
            // pairing succeeds.
            rule.type("Pairing code", "123456"); rule.type("Port (optional)", "37001")
            tap("Pair with code")
            rule.assertShows("Paired. Tap Scan.")

            rule.onNode(isToggleable()).performClick()   // keep Wireless debugging on this time
            tap("Scan")
            rule.assertShows(
                "Direct scan (Wireless debugging)", "0 passed · 2 warnings · 3 failed",
                "2 trace(s) of known spyware in the system",
                "Bootloader is unlocked or the system failed verification (orange)",
                "1 sign(s) of rooting or hooking tools",
                "1 file(s) left in the temporary staging folder",
                "1 protection(s) switched off",
                "1 app(s) were installed without any app store",
            )
            click(rule, "System integrity"); settle(rule)
            rule.assertShows("SELinux is not enforcing (Permissive)")
            // There is no put.log because, with Wireless debugging kept on, the scan wrote no
            // setting.
            assertFalse(File(dir, "put.log").exists())

            rule.onNode(isToggleable()).performClick()
            tap("Scan")
            rule.assertShows("0 passed · 2 warnings · 3 failed")
            // With keep switched off, the same scan ends by writing adb_wifi_enabled 0 exactly
            // once and leaves the link disconnected.
            assertEquals("put global adb_wifi_enabled 0\n", File(dir, "put.log").readText())
            assertFalse(AdbLink.get(ctx).isConnected)
        }
    }

    @Test fun refusedCodesAndAScanBeforePairing() = deepTab {
        tap("Scan")
        rule.assertShows("Could not connect. Turn on Wireless debugging and pair this app first (steps above).")
        rule.type("Port (optional)", "37001")
        tap("Pair with code")   // no code typed
        rule.assertShows("Pairing failed: The phone refused the code.")
        // Back to Idle, so the next refusal message comes from the second attempt and not from the
        // first one still on screen.
        AdbPairing.state.value = AdbPairing.State.Idle
        rule.type("Pairing code", "654321")
        tap("Pair with code")
        rule.assertShows("Pairing failed: The phone refused the code.")
        assertFalse(AdbPairing.wasPaired(ctx))
    }

    @Test fun pairButtonAsksForNotificationsThenTheCodeTypedThereFindsThePortAndPairs() = deepTab { scenario ->
        val nm = ctx.getSystemService(NotificationManager::class.java)
        tap("Pair")
        // Nothing is posted before the permission request is answered.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        scenario.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), asked.requestedPermissions.toList())
            // The grant is delivered by calling the activity's callback with the request code it
            // asked with.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        settle(rule)
        rule.assertShows("Waiting for the code in the notification…")
        val action: Notification.Action = shadowOf(nm).allNotifications.single().actions.single()
        assertEquals("Enter pairing code", action.title)
        val typed = Intent().also {
            // The code carries spaces on both sides, yet the pairing below still succeeds with it.
            RemoteInput.addResultsToIntent(action.remoteInputs, it, Bundle().apply { putCharSequence(AdbPairing.KEY_CODE, " 123456 ") })
        }
        // Sending the action's PendingIntent with this result plays the user's reply typed into
        // the notification.
        action.actionIntent.send(ctx, 0, typed)
        // The phone advertises its pairing service over mDNS; PairingReceiver's pairing looks for it.
        val nsd = Shadow.extract<ShadowNsdManager>(ctx.getSystemService(NsdManager::class.java))
        // Discovery starts asynchronously after the reply. The test polls for up to five seconds,
        // idling Compose between tries, until a listener for the pairing service type is
        // registered.
        val end = System.currentTimeMillis() + 5_000
        while (nsd.getDiscoveryListeners("_adb-tls-pairing._tcp").isNullOrEmpty() && System.currentTimeMillis() < end) {
            rule.waitForIdle(); Thread.sleep(50)
        }
        val found = NsdServiceInfo().apply { serviceName = "adb-phone"; serviceType = "_adb-tls-pairing._tcp" }
        nsd.getDiscoveryListeners("_adb-tls-pairing._tcp")!!.single().onServiceFound(found)
        // The resolved port 37001 is the one the pairing property in setUp expects.
        nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply { port = 37001 })
        settle(rule)
        rule.assertShows("Paired. Tap Scan.")
        AdbPairing.state.value = AdbPairing.State.Idle   // the next start
        settle(rule)
        rule.assertShows("Paired earlier. Turn Wireless debugging on, then tap Scan.")
    }

    @Test fun shellSourceReadsPsRowsSettingsAndProbesFiles() {
        val tmp = File(ctx.cacheDir, "fs")
        val spy = File(tmp, "spy dir/agent.so").apply { parentFile!!.mkdirs(); createNewFile() }
        File(tmp, "it's").createNewFile()
        // Three probe targets: an absolute path under a folder with a space, an absolute path with
        // a quote, and a relative path.
        useDb(""""file_paths":{"${spy.path}":0,"$tmp/it's":0,"spy dir/agent.so":0}""")
        val commands = mutableListOf<String>()
        val a = analyzer()
        // Each command is recorded and answered by its prefix. Only the file probe loop is really
        // run by sh, so its existence checks hit the local files created above.
        ShellSource { cmd, out ->
            commands += cmd
            when {
                cmd.startsWith("ps ") -> listOf("LABEL USER PID NAME ARGS", "u:r:su:s0 root 12 su",
                    "u:r:untrusted_app:s0 u0_a5 99 pay /data/local/tmp/pay --hide me")
                // A line without = and adb_enabled=1 are both given; the latter yields the USB
                // debugging INFO checked below.
                cmd.startsWith("settings ") -> listOf("package_verifier_enable=0", "upload_apk_enable", "adb_enabled=1")
                cmd.startsWith("find ") -> listOf("/data/local/tmp/drop.bin")
                cmd.startsWith("for f in ") -> ProcessBuilder("sh", "-c", cmd).start().inputStream.bufferedReader().readLines()
                else -> emptyList()
            }.forEach(out)
        }.collect(ThreatDb.load(ctx), a) {}
        assertEquals("""
            |FAIL 2 sign(s) of rooting or hooking tools
            |• running process "su" (root) — su
            |• process in a root-only security context: su [u:r:su:s0]""".trimMargin(), a.says("deep.tools"))
        assertEquals("""
            |FAIL 1 program(s) running from a temporary folder
            |• /data/local/tmp/pay --hide me (u0_a5)
            |WARN 1 file(s) left in the temporary staging folder
            |• /data/local/tmp/drop.bin""".trimMargin(), a.says("deep.staging"))
        assertTrue(a.says("deep.settings"), a.says("deep.settings").startsWith(
            "WARN 1 protection(s) switched off\n• app verification is switched off (package_verifier_enable=0)\nINFO USB debugging is on"))
        // Probed paths are quoted; a path with a quote or a relative one is left out of the shell line.
        assertEquals("FAIL 1 trace(s) of known spyware in the system\n• file ${spy.path}\n  Spy",
            a.says("deep.indicators"))
        assertTrue(commands.filter { it.startsWith("for f in ") }.none { "it's" in it || " 'spy dir" in it })
    }

    @Test fun adbIdentityIsMadeOnceAndReadBackOnTheNextStart() {
        val first = AdbLink.get(ctx)
        assertTrue(first.pair("127.0.0.1", 37001, "123456"))
        dropLink()
        val second = AdbLink.get(ctx)
        assertNotSame(first, second)
        // Equal key and certificate after the singleton is dropped show they were stored and read
        // back rather than made anew.
        assertEquals(first.privateKey, second.privateKey)
        assertEquals(first.certificate, second.certificate)
        assertTrue(second.autoConnect(ctx, 1_000))   // the phone still trusts the app
    }
}
