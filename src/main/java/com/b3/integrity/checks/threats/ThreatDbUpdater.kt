package com.b3.integrity.checks.threats

import android.content.Context
import android.util.Base64
import com.b3.integrity.core.Http
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads the public indicator lists into `filesDir/ioc/threats.json`, keeping the indicator
 * kinds listed in [KEEP]: the MVT project's indicators plus the stalkerware indicators it indexes.
 *
 * Output uses the [ThreatDb] JSON schema, so a download is a drop-in replacement for the
 * bundled seed, and the signed feed file is the same schema again.
 */
object ThreatDbUpdater {

    private const val INDEX =
        "https://raw.githubusercontent.com/mvt-project/mvt-indicators/main/indicators.yaml"

    // Maps STIX pattern keys to the bundle keys they are stored under.
    private val KEEP = mapOf(
        "app:id" to "packages",
        "app:cert.sha1" to "cert_sha1",
        "app:cert.sha256" to "cert_sha256",
        "file:hashes.sha256" to "apk_sha256",
        "domain-name:value" to "domains",
        "ipv4-addr:value" to "ips",
        "process:name" to "processes",
        "file:path" to "file_paths",
        "file:name" to "file_names",
        "android-property:name" to "props"
    )

    private val LOWERCASE = setOf("cert_sha1", "cert_sha256", "apk_sha256", "domains")

    // Pattern keys that show a feed carries Android indicators; without any of them the
    // Android-only buckets are not filled from that feed.
    private val ANDROID_MARKERS = setOf(
        "app:id", "app:cert.sha1", "app:cert.sha256", "android-property:name"
    )
    private val ANDROID_ONLY_BUCKETS = setOf("processes", "file_names", "file_paths")
    private val ANDROID_ROOTS = listOf("/data/", "/system/", "/sdcard/", "/storage/", "/vendor/", "/cache/")

    private val PATTERN = Regex("""\[([\w\-:.]+)\s*=\s*'([^']*)'\]""")

    private val client by lazy {
        Http.client.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .build()
    }

    fun file(context: Context) = File(context.filesDir, "ioc/threats.json")

    sealed interface Outcome {
        data class Updated(val signed: Boolean) : Outcome
        data object Fresh : Outcome
        data class Failed(val reason: String) : Outcome
    }

    // Public half of the feed signing key (base64 X.509 EC key).
    private const val FEED_PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEj4wAa8hY697gmPqLy/7P9gsmkynk2DGDNEPAAMAA4kuMMb5RW2UnfbPCL3gu127ysAuDYE2oTyqnjzJjRDUIaQ=="

    private const val KEY_SIGNED = "ioc_signed"

    /**
     * Tries the two signed feed files first (verified signature + a `generated` date not older
     * than the local one), and falls back to building the same JSON from the raw upstream
     * sources. Either way the result's indicator count is checked against the bundled seed
     * before it replaces anything, and a failure leaves the current database untouched.
     */
    @Synchronized
    fun refreshIfStale(context: Context): Outcome {
        val target = file(context)
        if (target.exists() && System.currentTimeMillis() - target.lastModified() < MAX_AGE_MS) {
            return Outcome.Fresh
        }
        val signedJson = runCatching { fetchSigned(context) }.getOrNull()
        return try {
            val json = signedJson ?: build().toString()
            val parsed = JSONObject(json)
            // Sanity: a download that's mostly missing is an outage, not an update.
            var entries = 0
            for (bucket in KEEP.values) entries += parsed.optJSONObject(bucket)?.length() ?: 0
            val seed = ThreatDb.bundled(context).indicatorCount
            if (entries < seed * 3 / 4) {
                throw IllegalStateException("download looks incomplete ($entries indicators, expected about $seed)")
            }
            target.parentFile?.mkdirs()
            val tmp = File(target.path + ".tmp")
            tmp.writeText(json)
            if (!tmp.renameTo(target)) throw IllegalStateException("could not store the new database")
            ThreatDb.invalidate()
            prefs(context).edit().putBoolean(KEY_SIGNED, signedJson != null).apply()
            Outcome.Updated(signed = signedJson != null)
        } catch (e: Exception) {
            Outcome.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Whether the stored database came from the signed feed. */
    fun fromSignedFeed(context: Context): Boolean =
        file(context).exists() && prefs(context).getBoolean(KEY_SIGNED, false)

    private fun fetchSigned(context: Context): String {
        val json = fetchBytes("https://feeds.example/integrity/v1/threats.json")
        val sig = Base64.decode(fetchBytes("https://feeds.example/integrity/v1/threats.json.sig"), Base64.DEFAULT)
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(FEED_PUBLIC_KEY, Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(json)
        }
        if (!verifier.verify(sig)) throw IllegalStateException("feed signature does not verify")
        val obj = JSONObject(String(json, Charsets.UTF_8))
        // Rollback guard: never replace a newer database with an older signed one.
        if (obj.getString("generated") < ThreatDb.load(context).generated) {
            throw IllegalStateException("feed is older than the local database")
        }
        return String(json, Charsets.UTF_8)
    }

    private fun fetchBytes(url: String): ByteArray {
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code} for $url")
            return resp.body!!.bytes()
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("b3_prefs", Context.MODE_PRIVATE)

    private fun fetch(url: String): String {
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code} for $url")
            return resp.body!!.string()
        }
    }

    private fun build(): JSONObject {
        val threats = JSONArray()
        val ids = HashMap<Pair<String, String>, Int>()
        val buckets = KEEP.values.associateWith { JSONObject() }
        val feeds = JSONArray()

        val index = fetch(INDEX)
        for (block in index.split(Regex("""\n\s*-\s*\n"""))) {
            val name = field(block, "name") ?: continue
            val owner = field(block, "owner") ?: continue
            val repo = field(block, "repo") ?: continue
            val branch = field(block, "branch") ?: continue
            val path = field(block, "path") ?: continue

            val raw = "https://raw.githubusercontent.com/$owner/$repo/$branch/$path"
            val bundle = JSONObject(fetch(raw))
            val objects = bundle.optJSONArray("objects") ?: continue

            val threat = name.replace(Regex("""\s+Indicators of Compromise$"""), "")
            val kind = if ("stalkerware" in name.lowercase()) "stalkerware" else "spyware"

            val malware = HashMap<String, String>()  // malware id -> malware name
            val brand = HashMap<String, String>()  // relationship source id -> malware name
            for (j in 0 until objects.length()) {
                val o = objects.getJSONObject(j)
                if (o.optString("type") == "malware") malware[o.getString("id")] = o.optString("name")
            }
            for (j in 0 until objects.length()) {
                val o = objects.getJSONObject(j)
                if (o.optString("type") == "relationship") {
                    malware[o.optString("target_ref")]?.let { brand[o.optString("source_ref")] = it }
                }
            }

            // Stalkerware indicators are labelled with their related malware's name when one is
            // known; everything else carries the feed's name.
            fun threatFor(obj: JSONObject): String {
                if (kind != "stalkerware") return threat
                return brand[obj.optString("id")].orEmpty().ifEmpty { threat }
            }

            var kept = 0
            val pairs = (0 until objects.length())
                .map { objects.getJSONObject(it) }
                .filter { it.optString("type") == "indicator" }
                .mapNotNull { obj ->
                    val m = PATTERN.find(obj.optString("pattern")) ?: return@mapNotNull null
                    obj to m.groupValues
                }
            // Whether this feed carries any Android indicators at all.
            val hasAndroidTraces = pairs.any { (_, m) ->
                m[1] in ANDROID_MARKERS || (m[1] == "file:path" && ANDROID_ROOTS.any { m[2].startsWith(it) })
            }

            for ((obj, m) in pairs) {
                val bucket = KEEP[m[1]] ?: continue
                var value = m[2].trim()
                if (bucket in LOWERCASE) value = value.lowercase()
                if (value.isEmpty()) continue
                if (bucket in ANDROID_ONLY_BUCKETS && !hasAndroidTraces) continue
                // Only file paths under an Android root are kept.
                if (bucket == "file_paths" && ANDROID_ROOTS.none { value.startsWith(it) }) continue
                val row = buckets.getValue(bucket)
                if (!row.has(value)) row.put(value, threatId(ids, threats, threatFor(obj), kind))
                kept++
            }
            if (kept > 0) {
                feeds.put(threat)
            }
        }

        val out = JSONObject()
            .put("generated", LocalDate.now().toString())
            .put("sources", "MVT project / Amnesty International Security Lab; ECHAP stalkerware-indicators (CC-BY 4.0)")
            .put("feeds", feeds)
            .put("threats", threats)
        for ((bucket, rows) in buckets) out.put(bucket, rows)
        return out
    }

    /** Returns the index of the (name, kind) entry in [threats], appending it when it is new. */
    private fun threatId(ids: HashMap<Pair<String, String>, Int>, threats: JSONArray, name: String, kind: String): Int =
        ids.getOrPut(name to kind) {
            threats.put(JSONObject().put("name", name).put("kind", kind))
            threats.length() - 1
        }

    private fun field(block: String, key: String): String? =
        Regex("""\b$key:\s*(.+)""").find(block)?.groupValues?.get(1)?.trim()

    private const val MAX_AGE_MS = 24L * 60 * 60 * 1000
}
