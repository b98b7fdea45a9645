/*
 * Loads a threat-intelligence snapshot from JSON and answers exact-string indicator lookups
 * against it. Parsing builds a list of threats and, for each known bucket, a map from indicator
 * string to an index into that list; every byX method resolves its key through one bucket and then
 * that index. The companion keeps one cached instance: load picks the newer of the bundled asset
 * and the downloaded file, and invalidate clears the cache so the next load reads both again.
 */
package com.b3.integrity.checks.threats

import android.content.Context
import org.json.JSONObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Immutable in-memory threat-intel database. */
class ThreatDb private constructor(
    val generated: String,
    val sources: String,
    val feeds: List<String>,
    private val threats: List<Threat>,             // referenced by index from the buckets
    private val buckets: Map<String, Map<String, Int>>,
) {
    fun byPackage(name: String): Threat? = lookup("packages", name)
    fun byCertSha1(hex: String): Threat? = lookup("cert_sha1", hex)
    fun byCertSha256(hex: String): Threat? = lookup("cert_sha256", hex)
    fun byApkSha256(hex: String): Threat? = lookup("apk_sha256", hex)
    fun byDomain(domain: String): Threat? = lookup("domains", domain)
    fun byIp(ip: String): Threat? = lookup("ips", ip)
    fun byProcess(name: String): Threat? = lookup("processes", name)
    fun byFilePath(path: String): Threat? = lookup("file_paths", path)
    fun byFileName(name: String): Threat? = lookup("file_names", name)
    fun byProp(name: String): Threat? = lookup("props", name)

    /**
     * An unknown bucket name gives 0 rather than failing.
     */
    fun size(bucket: String): Int = buckets[bucket]?.size ?: 0

    /** All known malicious file paths. */
    val filePaths: Set<String> get() = buckets["file_paths"]?.keys ?: emptySet()
    val hasApkHashes: Boolean get() = size("apk_sha256") > 0

    /** Number of app-scan indicators (packages + signer certs + APK hashes). */
    val appIndicatorCount: Int get() = APP_BUCKETS.sumOf { size(it) }
    val indicatorCount: Int get() = buckets.values.sumOf { it.size }

    /**
     * Gives null when the key is absent or its index falls outside the threat list, e.g. index 7
     * with five threats.
     */
    private fun lookup(bucket: String, key: String): Threat? {
        val idx = buckets[bucket]?.get(key) ?: return null
        return threats.getOrNull(idx)
    }

    val ageDays: Long?
        get() = try {
            // Needs an ISO date such as 2024-03-01; any other format throws, which is caught and
            // yields null. A future date gives a negative count.
            ChronoUnit.DAYS.between(LocalDate.parse(generated), LocalDate.now())
        } catch (e: Throwable) { null }

    companion object {
        private const val ASSET = "ioc/threats.json"
        @Volatile private var cached: ThreatDb? = null

        fun invalidate() { cached = null }

        fun load(context: Context): ThreatDb =
            cached ?: synchronized(this) { cached ?: newest(context).also { cached = it } }

        /** The packaged (build-time) snapshot — what shipped in the APK, never the downloaded file. */
        fun bundled(context: Context): ThreatDb =
            parse(context.assets.open(ASSET).bufferedReader().use { it.readText() })

        /** Whichever of the bundled snapshot and the on-device downloaded file is newer. */
        private fun newest(context: Context): ThreatDb {
            val packaged = bundled(context)
            val downloaded = ThreatDbUpdater.file(context).takeIf { it.exists() }
                ?.let { runCatching { parse(it.readText()) }.getOrNull() }
            // Compares the generated strings as text, which matches date order only for
            // fixed-width ISO dates; a tie picks the downloaded file, and an unparsable download
            // falls back to the packaged one.
            return if (downloaded != null && downloaded.generated >= packaged.generated) downloaded else packaged
        }

        private val APP_BUCKETS = listOf("packages", "cert_sha1", "cert_sha256", "apk_sha256")
        private val ALL_BUCKETS = APP_BUCKETS + listOf(
            "domains", "ips", "processes", "file_paths", "file_names", "props"
        )

        private fun parse(text: String): ThreatDb {
            val root = JSONObject(text)
            val tArr = root.getJSONArray("threats")
            val feedsArr = root.getJSONArray("feeds")
            val threats = (0 until tArr.length()).map { i ->
                val o = tArr.getJSONObject(i)
                // Only an exact "stalkerware" kind sets the flag; every other kind gives false.
                Threat(o.getString("name"), o.getString("kind") == "stalkerware")
            }
            // A bucket absent from the JSON becomes an empty map, and JSON keys outside
            // ALL_BUCKETS are ignored.
            val buckets = ALL_BUCKETS.associateWith { b -> toIndexMap(root.optJSONObject(b)) }
            return ThreatDb(
                generated = root.getString("generated"),
                sources = root.getString("sources"),
                feeds = (0 until feedsArr.length()).map { feedsArr.getString(it) },
                threats = threats,
                buckets = buckets,
            )
        }

        private fun toIndexMap(obj: JSONObject?): Map<String, Int> {
            if (obj == null) return emptyMap()
            val m = HashMap<String, Int>(obj.length() * 2)
            // A non-integer value throws, failing the whole parse.
            for (k in obj.keys()) m[k] = obj.getInt(k)
            return m
        }
    }
}
