package com.b3.integrity

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.b3.integrity.checks.threats.KnownSpywareCheck
import com.b3.integrity.checks.threats.ThreatDb
import com.b3.integrity.checks.threats.ThreatDbUpdater
import com.b3.integrity.checks.threats.ThreatDbUpdater.Outcome
import com.b3.integrity.core.I18n
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.LocalDate
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class ThreatDbTest {
    @get:Rule(order = 0) val freshViewModels = AppLauncher.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This rule has the same order as the activity rule, so which of the two wraps the other is
     * left to JUnit. Both are running before the test body starts.
     */
    @get:Rule(order = 1) val net = NetStandIn()
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * A getter, so each use asks ThreatDbUpdater for the file again.
     */
    private val stored get() = ThreatDbUpdater.file(ctx)

    @Before fun reset() {
        ThreatDb.invalidate()
        // Deleting the stored copy makes each test start with only the bundled database.
        stored.delete()
        I18n.set(ctx, I18n.EN)
    }

    /** A STIX2 bundle of these patterns; with [brand], each indicator is related to that malware. */
    private fun stix(vararg patterns: String, brand: String? = null) = JSONObject().put("objects", JSONArray().apply {
        // Indicator ids are i0, i1 and so on, and each pattern is wrapped in square brackets.
        patterns.forEachIndexed { i, p -> put(JSONObject().put("type", "indicator").put("id", "i$i").put("pattern", "[$p]")) }
        if (brand != null) {
            put(JSONObject().put("type", "malware").put("id", "m").put("name", brand))
            // One relationship per indicator to the single malware object m, so every pattern is
            // tied to brand.
            patterns.indices.forEach { put(JSONObject().put("type", "relationship").put("source_ref", "i$it").put("target_ref", "m")) }
        }
    }).toString()

    /** The MVT index listing these feeds (name to bundle), and the bundles where it says. */
    private fun serveMvt(vararg feeds: Pair<String, String>) {
        // The index lists feed i at owner o, repo r, branch main and path f<i>.stix2, so each
        // bundle is served at the matching raw path below.
        net.serve("https://raw.githubusercontent.com/mvt-project/mvt-indicators/main/indicators.yaml",
            "indicators:\n" + feeds.indices.joinToString("") {
                "  -\n    type: github\n    name: ${feeds[it].first}\n    github:\n      owner: o\n" +
                    "      repo: r\n      branch: main\n      path: f$it.stix2\n"
            })
        feeds.forEachIndexed { i, f -> net.serve("https://raw.githubusercontent.com/o/r/main/f$i.stix2", f.second) }
    }

    /**
     * The built database drops the "Indicators of Compromise" suffix from feed names, for example
     * "Alpha Stalkerware". Alpha's indicators come out with stalkerware true and Beta's with
     * false.
     */
    private val alpha = "Alpha Stalkerware Indicators of Compromise" to stix(
        "app:id = 'com.alpha.spy'", "app:id = 'com.alpha.two'", "app:cert.sha1 = 'AB12CD'", "android-property:name = 'persist.alpha'",
        "process:name = 'alphad'", "file:name = 'alpha.apk'", "file:path = '/data/local/tmp/alpha'", "file:path = '/private/var/alpha'",
        brand = "AlphaSpy")
    // No Android trace: its process and file name are iOS ones.
    private val beta = "Beta Indicators of Compromise" to
        stix("process:name = 'betad'", "file:name = 'beta.plist'", "domain-name:value = 'Beta.Example'", "ipv4-addr:value = '10.9.8.7'")

    private fun store(generated: String, ageHours: Long = 0) {
        stored.parentFile!!.mkdirs()
        // The stored file holds one package, com.stored, so whether it resolves shows which copy
        // was loaded.
        stored.writeText("""{"generated":"$generated","sources":"s","feeds":["stored"],"threats":[{"name":"Stored","kind":"spyware"}],"packages":{"com.stored":0}}""")
        // Backdating the modification time sets the file's age. In the tests below, 23 hours
        // counts as fresh and 25 as stale.
        stored.setLastModified(System.currentTimeMillis() - ageHours * 3_600_000)
    }

    @Test fun scanBuildsTheDatabaseFromTheFeedsAndMatchesAnApp() {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.demo.tracker"
            applicationInfo = ApplicationInfo().apply { packageName = "com.demo.tracker"; nonLocalizedLabel = "Tracker" }
        })
        // Nine app:id patterns, with the installed package first.
        serveMvt("Demo Stalkerware Indicators of Compromise" to stix(*(listOf("com.demo.tracker") + (1..8).map { "com.demo.p$it" })
            .map { "app:id = '$it'" }.toTypedArray()))
        AppLauncher.click(rule, "Run integrity scan"); AppLauncher.settle(rule)
        AppLauncher.click(rule, "Known spyware & stalkerware"); AppLauncher.settle(rule)
        val screen = AppLauncher.screenTexts(rule).joinToString("\n")
        assertTrue(screen, "Built on this phone directly from the publishers' feeds." in screen)
        // The card line gives the label and package, then the feed name without its suffix and the
        // kind, then what matched.
        assertTrue(screen, "• Tracker  (com.demo.tracker)\n  Demo Stalkerware — stalkerware\n  matched: package name" in screen)
    }

    @Test fun freshStoredFileIsKeptAndLoadsOnlyWhenAtLeastAsNewAsTheSeed() {
        // The bundled database's generated value, an ISO date string that LocalDate.parse reads
        // below.
        val seed = ThreatDb.bundled(ctx).generated
        store(seed, ageHours = 23)
        assertEquals(Outcome.Fresh, ThreatDbUpdater.refreshIfStale(ctx))
        assertEquals(emptyList<String>(), net.asked)
        assertNotNull(ThreatDb.load(ctx).byPackage("com.stored"))
        // One day older than the seed. After invalidate, load uses the seed, where com.stored is
        // absent.
        store(LocalDate.parse(seed).minusDays(1).toString())
        ThreatDb.invalidate()
        assertNull(ThreatDb.load(ctx).byPackage("com.stored"))
    }

    @Test fun incompleteDownloadIsRefusedAndTheCardSaysSoOverTheStoredCopy() {
        store(ThreatDb.bundled(ctx).generated, ageHours = 25)
        val before = stored.readText()
        serveMvt(beta)
        // The stale file triggers a download of Beta alone, which is refused as incomplete. The
        // check's database card reports this in its detail.
        val card = runBlocking { KnownSpywareCheck().run(ctx) }.single { it.summary.startsWith("Threat database") }
        // The stored file is unchanged byte for byte.
        assertEquals(before, stored.readText())
        assertTrue(card.detail, card.detail!!.startsWith("Could not download today's indicators (download looks incomplete"))
        assertTrue(card.detail, card.detail!!.endsWith("Built on this phone directly from the publishers' feeds.\nSources: s\nstored"))
    }

    @Test fun signedFeedThatDoesNotVerifyIsRefusedAndTheFeedsAreBuiltInstead() {
        // Twelve packages, all of which are absent after the refresh, showing that the signed feed
        // was not used.
        val feed = JSONObject().put("generated", LocalDate.now().toString()).put("sources", "B3").put("feeds", JSONArray())
            .put("threats", JSONArray().put(JSONObject().put("name", "Signed").put("kind", "spyware")))
            .put("packages", JSONObject((1..12).associate { "com.signed.p$it" to 0 })).toString()
        // Signed, but not with the feed's key (whose private half nobody here has).
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private
        // The signature is made over the feed's exact bytes and served Base64-encoded as the .sig
        // file.
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(other); update(feed.toByteArray()) }.sign()
        net.serve("https://feeds.example/integrity/v1/threats.json", feed)
        net.serve("https://feeds.example/integrity/v1/threats.json.sig", Base64.getEncoder().encodeToString(sig))
        serveMvt(alpha, beta)
        // signed = false because the database was built from the indicator feeds, not from the
        // signed file.
        assertEquals(Outcome.Updated(signed = false), ThreatDbUpdater.refreshIfStale(ctx))
        // The .sig file was fetched, so the refusal comes from verification and not from a missing
        // signature.
        assertTrue(net.asked.toString(), "feeds.example/integrity/v1/threats.json.sig" in net.asked)
        assertFalse(ThreatDbUpdater.fromSignedFeed(ctx))
        assertNull(ThreatDb.load(ctx).byPackage("com.signed.p1"))
        assertNotNull(ThreatDb.load(ctx).byPackage("com.alpha.spy"))
    }

    @Test fun buildKeepsKindsAsMappedAndAndroidOnlyIndicatorsOnlyFromAndroidFeeds() {
        serveMvt(alpha, beta)
        assertEquals(Outcome.Updated(signed = false), ThreatDbUpdater.refreshIfStale(ctx))
        val db = ThreatDb.load(ctx)
        assertEquals(listOf("Alpha Stalkerware", "Beta"), db.feeds)
        assertEquals("AlphaSpy", db.byPackage("com.alpha.spy")?.name)
        // The hash stored as AB12CD is found as ab12cd, and Beta.Example is found as beta.example.
        assertEquals(true, db.byCertSha1("ab12cd")?.stalkerware)
        assertEquals(false, db.byDomain("beta.example")?.stalkerware)
        // Alpha's property, process, file name and Android file path are kept, and so is Beta's
        // IP.
        for (found in listOf(db.byProp("persist.alpha"), db.byProcess("alphad"), db.byFileName("alpha.apk"),
                db.byFilePath("/data/local/tmp/alpha"), db.byIp("10.9.8.7"))) assertNotNull(found)
        // Process and file names count only from a feed with an Android trace, so Beta's are
        // dropped while its domain and IP stay. Alpha's /private/var path is dropped as well.
        for (dropped in listOf(db.byFilePath("/private/var/alpha"), db.byProcess("betad"), db.byFileName("beta.plist"))) assertNull(dropped)
    }
}
