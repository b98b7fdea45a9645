/*
 * Compares every installed app except this one against a threat database by package name,
 * signing-certificate digest and, for user-installed or updated system apps, a SHA-256 of the APK
 * file, then turns the matches into report findings. run calls ThreatDbUpdater.refreshIfStale
 * before ThreatDb.load, so the load happens after any refresh attempt. Each matched package
 * becomes a private Hit, and the hits are split by whether a certificate or file matched; those
 * groups give a FAIL and a WARN finding, worded by describe, removalAdvice and guideFor. Every
 * returned list ends with a database-status card and a card on the limits of app-list scanning.
 */
package com.b3.integrity.checks.threats

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Guide
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t
import java.io.File
import java.security.MessageDigest

/**
 * Scans the installed packages against public spyware/stalkerware indicators.
 *
 * Three kinds of match are checked:
 *  1. its package name is a known spyware package name;
 *  2. its signing certificate belongs to a known spyware or stalkerware developer;
 *  3. the APK's SHA-256 equals a published sample.
 * A certificate or file match is strong evidence; a name-only match is a hint.
 */
class KnownSpywareCheck : Check {
    override val id = "threats.known_spyware"
    /**
     * Title and explanation are getters, so t is called again on every read instead of once when
     * the check is built.
     */
    override val title: String
        get() = t("Known spyware & stalkerware", "Žinomos šnipinėjimo ir sekimo programos")
    override val category = CheckCategory.THREATS
    override val explanation: String
        get() = t(
            "Every installed app is compared with public indicators published by Amnesty " +
                "International's Security Lab (the MVT project) and the ECHAP stalkerware " +
                "list: known package names, developer signing certificates and exact file " +
                "fingerprints. This catches commercial stalkerware and spyware that is " +
                "installed as an app. It cannot see implants that live outside the app list.",
            "Kiekviena įdiegta programa palyginama su viešais indikatoriais, kuriuos skelbia „Amnesty " +
                "International“ saugumo laboratorija (MVT projektas) ir ECHAP sekimo programų sąrašas: " +
                "žinomais paketų pavadinimais, kūrėjų pasirašymo sertifikatais ir tiksliais failų atspaudais. " +
                "Taip aptinkamos komercinės sekimo programos ir šnipinėjimo programos, įdiegtos kaip programėlės. " +
                "Implantų, veikiančių už programų sąrašo ribų, ši patikra nemato.",
        )

    /**
     * Findings are appended in a fixed order: strong matches, name-only matches, the clean result,
     * unreadable files, database status, then the disclaimer. At least the last two are always
     * present.
     */
    override suspend fun run(context: Context): List<Finding> {
        // Refresh the indicators if the stored copy is stale, then load them.
        val outcome = ThreatDbUpdater.refreshIfStale(context)

        val db = ThreatDb.load(context)
        val pm = context.packageManager
        // GET_SIGNING_CERTIFICATES is what fills PackageInfo.signingInfo, which signingCerts
        // reads; without the flag the certificate stage would find nothing.
        val packages = pm.getInstalledPackages(PackageManager.GET_SIGNING_CERTIFICATES)
            // We are never our own threat.
            .filter { it.packageName != context.packageName }

        val findings = mutableListOf<Finding>()
        val hits = mutableListOf<Hit>()
        // Both counters cover only apps that were eligible for fingerprinting: hashed counts APKs
        // whose digest was computed, unreadable those where it could not be.
        var hashed = 0
        var unreadable = 0

        for (pkg in packages) {
            // applicationInfo may be null; such a package is still matched by name and
            // certificate, but it is not fingerprinted and is labelled by its package name.
            val app = pkg.applicationInfo
            val evidence = mutableListOf<String>()
            var threat: Threat? = null

            // The threat set here can be replaced by a later certificate or file match, while
            // evidence keeps growing. A package matched by all three reports the file match's
            // threat with three evidence entries.
            db.byPackage(pkg.packageName)?.let {
                threat = it
                evidence += t("package name", "paketo pavadinimas")
            }

            // Stop at the first signing certificate that matches a known threat,
            // trying its SHA-256 fingerprint before its SHA-1 fingerprint.
            var strong = false
            // Example: if a signer's SHA-256 digest is not indexed but its SHA-1 digest is, the
            // SHA-1 lookup supplies the match. Certificates after the first match are not hashed.
            val certMatch = signingCerts(pkg).firstNotNullOfOrNull { der ->
                db.byCertSha256(hex("SHA-256", der)) ?: db.byCertSha1(hex("SHA-1", der))
            }
            if (certMatch != null) {
                threat = certMatch
                evidence += t("signing certificate", "pasirašymo sertifikatas")
                strong = true
            }

            // Fingerprint only user-installed apps and updated system apps.
            val hashThisApp = app != null && (
                app.flags and ApplicationInfo.FLAG_SYSTEM == 0 ||
                    app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0)
            // Pre-installed system apps that were never updated are skipped. When the database
            // holds no APK hashes, no file is read and both counters stay at zero.
            if (db.hasApkHashes && hashThisApp) {
                // A null sourceDir and a failed read both give a null hash, so both count as
                // unreadable.
                val fileHash = app?.sourceDir?.let { sha256(File(it)) }
                if (fileHash == null) {
                    unreadable++
                } else {
                    hashed++
                    db.byApkSha256(fileHash)?.let { apkMatch ->
                        threat = apkMatch
                        evidence += t("file fingerprint", "failo atspaudas")
                        strong = true
                    }
                }
            }

            // Only packages with at least one match produce a Hit. If the label lookup throws or
            // returns nothing usable, the package name is used instead.
            threat?.let {
                val label = app?.let { a ->
                    runCatching { pm.getApplicationLabel(a).toString() }.getOrNull()
                } ?: pkg.packageName
                hits += Hit(label, pkg.packageName, it, evidence, strong)
            }
        }

        // Name-only hits are hints, not proof: spyware packages often hide behind
        // innocuous names, and generic names collide. They get a WARN finding of
        // their own instead of the FAIL one.
        val strongHits = hits.filter { it.strong }
        // A package matched by both name and certificate is strong, so it appears only in the FAIL
        // card and never in the name-only warning.
        val nameOnly = hits.filter { !it.strong }

        // The detail lists each strong hit as a describe block, with the blocks separated by blank
        // lines.
        if (strongHits.isNotEmpty()) {
            findings += Finding(
                status = Severity.FAIL,
                summary = t(
                    "${strongHits.size} app(s) match known spyware",
                    "Žinomas šnipinėjimo programas atitinka programų: ${strongHits.size}",
                ),
                detail = strongHits.joinToString("\n\n") { describe(it) },
                // Adapt the advice to what was found: stalkerware is usually installed by
                // someone who has the phone, so removing it must be done carefully.
                recommendation = removalAdvice(strongHits.any { it.threat.stalkerware }),
                apps = strongHits.map { it.pkg },
                guide = guideFor(strongHits),
            )
        }

        // The WARN card repeats the FAIL card's layout and adds a closing paragraph explaining
        // that only the name matched.
        if (nameOnly.isNotEmpty()) {
            findings += Finding(
                status = Severity.WARN,
                summary = t(
                    "${nameOnly.size} app(s) use a package name known from spyware",
                    "Programų, kurių paketo pavadinimas žinomas iš šnipinėjimo programų: ${nameOnly.size}",
                ),
                detail = nameOnly.joinToString("\n\n") { describe(it) } +
                    "\n\n" + t(
                        "Only the name matched, not the signature or file. Spyware often hides " +
                            "behind generic names, so a harmless app can share one — but treat it as " +
                            "suspicious until you know where it came from.",
                        "Sutapo tik pavadinimas, o ne parašas ar failas. Šnipinėjimo programos dažnai " +
                            "slepiasi po bendriniais pavadinimais, todėl nekenksminga programa gali " +
                            "turėti tokį patį — tačiau laikykite ją įtartina, kol nežinote, iš kur ji atsirado.",
                    ),
                recommendation = removalAdvice(nameOnly.any { it.threat.stalkerware }),
                apps = nameOnly.map { it.pkg },
                guide = guideFor(nameOnly),
            )
        }

        // The PASS card needs zero hits of either kind. Name-only matches alone are enough to
        // suppress it.
        if (hits.isEmpty()) {
            findings += Finding(
                status = Severity.PASS,
                summary = t(
                    "No installed app matches known spyware or stalkerware",
                    "Nė viena įdiegta programa neatitinka žinomų šnipinėjimo ar sekimo programų",
                ),
                detail = t(
                    "Checked ${packages.size} apps (${hashed} files fingerprinted) against " +
                        "${db.appIndicatorCount} indicators from ${db.feeds.size} threat feeds.",
                    "Patikrinta programų: ${packages.size} (failų atspaudų: ${hashed}), palyginta su " +
                        "${db.appIndicatorCount} indikatoriais iš ${db.feeds.size} grėsmių šaltinių.",
                ),
            )
        }

        // This card is independent of the match results and can sit beside a PASS, FAIL or WARN
        // card.
        if (unreadable > 0) {
            findings += Finding(
                status = Severity.INFO,
                summary = t(
                    "${unreadable} app file(s) could not be read for fingerprinting",
                    "Nepavyko nuskaityti programų failų atspaudams: ${unreadable}",
                ),
                detail = t(
                    "Those apps were still checked by name and signing certificate.",
                    "Šios programos vis tiek patikrintos pagal pavadinimą ir pasirašymo sertifikatą.",
                ),
            )
        }

        // An unknown age counts as infinitely old, so it is reported as stale. With
        // STALE_AFTER_DAYS at 60, an age of 60 days is fresh and 61 is not.
        val fresh = (db.ageDays ?: Long.MAX_VALUE) <= STALE_AFTER_DAYS
        findings += Finding(
            status = if (fresh) Severity.INFO else Severity.WARN,
            summary = if (fresh) {
                t("Threat database: ${db.generated}", "Grėsmių duomenų bazė: ${db.generated}")
            } else {
                t(
                    "Threat database is out of date (${db.generated})",
                    "Grėsmių duomenų bazė pasenusi (${db.generated})",
                )
            },
            detail = buildString {
                // Say at the point of use if today's indicators could not be fetched.
                if (outcome is ThreatDbUpdater.Outcome.Failed) {
                    // The failure reason is shown between the two translated fragments, and the
                    // text says the stored copy was used instead.
                    append(
                        t("Could not download today's indicators (", "Nepavyko atsisiųsti šiandienos indikatorių (") +
                            outcome.reason +
                            t("); used the stored copy.\n", "); naudota išsaugota kopija.\n"),
                    )
                }
                // State where these indicators came from.
                append(
                    if (!ThreatDbUpdater.file(context).exists()) {
                        // The file check comes first: with no stored database file, the bundled
                        // snapshot is reported even if fromSignedFeed would say otherwise.
                        t("Snapshot shipped with the app.\n", "Su programa pateikta kopija.\n")
                    } else if (ThreatDbUpdater.fromSignedFeed(context)) {
                        t("Delivered by the B3 feed, signature verified.\n", "Pateikta per B3 srautą, parašas patikrintas.\n")
                    } else {
                        t("Built on this phone directly from the publishers' feeds.\n", "Sudaryta šiame telefone tiesiogiai iš leidėjų srautų.\n")
                    },
                )
                // Sources comes from the database as a single value, and the feed names follow on
                // the next line, separated by commas.
                append("${t("Sources: ", "Šaltiniai: ")}${db.sources}\n")
                append(db.feeds.joinToString(", "))
            },
            recommendation = if (!fresh) {
                t(
                    "Connect to the internet and scan again — the app downloads current indicators " +
                        "before each scan. New spyware is published every month.",
                    "Prisijunkite prie interneto ir skenuokite dar kartą — prieš kiekvieną patikrą " +
                        "programa atsisiunčia naujausius indikatorius. Naujos šnipinėjimo programos skelbiamos kas mėnesį.",
                )
            } else {
                // A fresh database needs no action, so the card carries no recommendation.
                null
            },
        )

        // Without this card a clean report reads as total clearance rather than what
        // it is: no match among the indicators we hold.
        findings += Finding(
            status = Severity.INFO,
            summary = t(
                "This cannot rule out Pegasus-class spyware",
                "Ši patikra negali atmesti „Pegasus“ klasės šnipinėjimo programų",
            ),
            detail = t(
                "Pegasus, Predator and similar government-grade implants are delivered through " +
                    "exploits, never show up as an installed app, and are invisible to any app " +
                    "running inside Android's sandbox — including this one. A clean result here " +
                    "is not evidence that such spyware is absent.",
                "„Pegasus“, „Predator“ ir panašūs valstybinio lygio implantai įdiegiami per " +
                    "pažeidžiamumus, niekada nerodomi kaip įdiegta programa ir yra nematomi bet " +
                    "kuriai „Android“ smėliadėžėje veikiančiai programai — taip pat ir šiai. " +
                    "Švarus rezultatas nėra įrodymas, kad tokios šnipinėjimo programos nėra.",
            ),
            recommendation = t(
                "If you are a journalist, activist or otherwise at risk of targeted " +
                    "surveillance, get a forensic check: Amnesty's MVT / AndroidQF run from a " +
                    "computer, or contact Access Now's Digital Security Helpline " +
                    "(help@accessnow.org) or Amnesty's Security Lab. Do it from a different " +
                    "device than the one you suspect.",
                "Jei esate žurnalistas, aktyvistas ar kitaip rizikuojate būti tikslingai " +
                    "sekamas, atlikite kriminalistinę patikrą: „Amnesty“ MVT / AndroidQF iš " +
                    "kompiuterio arba kreipkitės į „Access Now“ skaitmeninio saugumo pagalbos " +
                    "liniją (help@accessnow.org) ar „Amnesty“ saugumo laboratoriją. Darykite " +
                    "tai iš kito įrenginio, o ne iš to, kurį įtariate.",
            ),
        )

        // The list is never empty, because the status card and the disclaimer are always added.
        return findings
    }

    /**
     * The stalkerware guide is used only when every hit in the group is stalkerware; a mixed group
     * gets the targeted guide. Both callers pass a non-empty list.
     */
    private fun guideFor(hits: List<Hit>): Guide =
        if (hits.all { it.threat.stalkerware }) Guide.STALKERWARE else Guide.TARGETED

    /**
     * strong is true when a certificate or file matched, not just the package name. evidence holds
     * the translated names of the matching methods, in the order they were checked.
     */
    private data class Hit(val label: String, val pkg: String, val threat: Threat, val evidence: List<String>, val strong: Boolean)

    /**
     * Example: a hit labelled Notes for package a.b whose threat is stalkerware renders as a
     * bullet line "Notes  (a.b)", then the threat name followed by " — stalkerware", then
     * "matched: package name, signing certificate".
     */
    private fun describe(h: Hit): String {
        val family = if (h.threat.stalkerware) t(" — stalkerware", " — sekimo programa") else t(" — spyware", " — šnipinėjimo programa")
        return "• ${h.label}  (${h.pkg})\n  ${h.threat.name}$family\n  " +
            "${t("matched: ", "sutapo: ")}${h.evidence.joinToString(", ")}"
    }

    /**
     * Callers pass true if any hit in the group is stalkerware, so a mixed group gets this advice
     * even though guideFor picks the targeted guide for it.
     */
    private fun removalAdvice(stalkerware: Boolean): String = if (stalkerware) {
        t(
            "Stalkerware is usually installed by someone with physical access to your phone, and " +
                "removing it alerts them. If that person could be a danger to you, think about your " +
                "safety first and use another device to get help (stopstalkerware.org lists support " +
                "organisations). When it is safe: share this report as evidence, uninstall the app, " +
                "then change your screen lock and account passwords.",
            "Sekimo programą dažniausiai įdiegia asmuo, turėjęs fizinę prieigą prie jūsų telefono, " +
                "o ją pašalinus jis apie tai sužino. Jei tas asmuo gali kelti jums pavojų, pirmiausia " +
                "pagalvokite apie savo saugumą ir pagalbos kreipkitės iš kito įrenginio " +
                "(stopstalkerware.org pateikia pagalbos organizacijų sąrašą). Kai saugu: pasidalykite " +
                "šia ataskaita kaip įrodymu, pašalinkite programą, tada pakeiskite ekrano užraktą ir " +
                "paskyrų slaptažodžius.",
        )
    } else {
        t(
            "Stop using this phone for anything sensitive. Share this report with a digital-security " +
                "helpline (Access Now: help@accessnow.org) from a different device before changing " +
                "anything, so the evidence is preserved; then uninstall the app or factory-reset.",
            "Nebenaudokite šio telefono jokiems jautriems reikalams. Prieš ką nors keisdami, iš kito " +
                "įrenginio pasidalykite šia ataskaita su skaitmeninio saugumo pagalbos linija " +
                "(„Access Now“: help@accessnow.org), kad išliktų įrodymai; tada pašalinkite programą " +
                "arba atkurkite gamyklinius nustatymus.",
        )
    }

    /**
     * Raw certificate bytes of this app's signers: all current signers when there
     * are several, otherwise the signing certificate history, so a rotated-away
     * key still matches.
     */
    private fun signingCerts(pkg: PackageInfo): List<ByteArray> {
        // A package with no signing info yields no certificates, so it can match only by name or
        // file.
        val signing = pkg.signingInfo ?: return emptyList()
        // The choice between apkContentsSigners and signingCertificateHistory depends only on
        // hasMultipleSigners; a null array from either becomes an empty list below.
        val signers: Array<Signature>? =
            if (signing.hasMultipleSigners()) signing.apkContentsSigners
            else signing.signingCertificateHistory
        return signers?.map { it.toByteArray() } ?: emptyList()
    }

    /**
     * The digest is encoded as lowercase hex with two digits per byte, so SHA-256 gives 64
     * characters and SHA-1 gives 40. The database lookups receive this exact form.
     */
    private fun hex(algorithm: String, bytes: ByteArray): String =
        MessageDigest.getInstance(algorithm).digest(bytes)
            .joinToString("") { b -> "%02x".format(b) }

    /**
     * runCatching turns any failure, such as a missing file or a denied read, into null, which run
     * counts as unreadable.
     */
    private fun sha256(file: File): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            // The file is streamed through a 64 KiB buffer, so a large APK is never held in memory
            // whole; a negative read means end of stream.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                md.update(buffer, 0, read)
            }
        }
        // The encoding is the same lowercase hex as hex, so byApkSha256 receives a 64-character
        // string.
        md.digest().joinToString("") { b -> "%02x".format(b) }
    }.getOrNull()

    private companion object {
        // This is the maximum database age, in days, that still counts as fresh in the status
        // card.
        const val STALE_AFTER_DAYS = 60L
    }
}
