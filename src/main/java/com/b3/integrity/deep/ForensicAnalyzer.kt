/*
 * Matches a device's own records (system properties, settings, processes, packages, file paths and
 * log lines) against spyware indicators and rooting-tool signatures, and turns the matches into a
 * set of check results. Callers push records one at a time through prop, setting, process, pkg,
 * file and text, and may also set selinux and stagingListed. Each of these calls updates counters
 * and hit collections held in the analyzer. results() then reads that state into seven
 * CheckResults. Nothing is cleared between calls, so results() should come after all records are
 * fed, and a second call reports the same accumulated state.
 */
package com.b3.integrity.deep

import com.b3.integrity.checks.threats.Threat
import com.b3.integrity.checks.threats.ThreatDb
import com.b3.integrity.checks.threats.ToolSignatures
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.CheckResult
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Guide
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t

/**
 * Compares what the system records about itself — processes, packages,
 * files, system properties, settings and log lines — with known spyware
 * indicators and rooting tool signatures.
 *
 * Records are fed in one at a time and only counters and hits are kept,
 * so the raw data is never held in memory.
 */
class ForensicAnalyzer(private val db: ThreatDb, private val selfPackage: String) {

    /**
     * Holds every property fed in, with a later value for the same key replacing the earlier one;
     * boot() reads its verified-boot, lock and debug keys, and the indicator summary reports its
     * size.
     */
    private val props = HashMap<String, String>()
    /**
     * Only read by settingsResult(); nothing is matched against settings when they are stored.
     */
    private val settings = HashMap<String, String>()
    /**
     * Keys are human-readable descriptions, so a second hit with the same description replaces the
     * threat but keeps its original position in iteration order.
     */
    private val iocHits = LinkedHashMap<String, Threat>()   // where the trace was found -> matching threat
    /**
     * Package names with an indicator hit; indicators() passes them to the FAIL finding alongside
     * the descriptions.
     */
    private val iocPackages = LinkedHashSet<String>()
    private val toolPackages = LinkedHashSet<String>()
    /**
     * Keyed by the address that actually matched, which is either the IP or the domain suffix
     * found in the database, so repeated log mentions add to one entry's count.
     */
    private val netHits = LinkedHashMap<String, NetHit>()
    /**
     * A set, so identical tool descriptions from repeated records collapse into one line.
     */
    private val toolHits = LinkedHashSet<String>()
    /**
     * Filled by prefix checks against STAGING_DIRS in file() and process().
     */
    private val stagedFiles = LinkedHashSet<String>()
    private val stagedProcesses = LinkedHashSet<String>()
    /**
     * One entry per app and non-zero user id, written as "name (profile N)", so one app installed
     * in two extra profiles counts twice.
     */
    private val otherUserApps = LinkedHashSet<String>()
    private val hiddenApps = LinkedHashSet<String>()
    private val storelessApps = LinkedHashSet<String>()

    /**
     * Per-user install state of a package; hidden only counts for apps() when installed is also
     * true.
     */
    data class UserState(val installed: Boolean, val hidden: Boolean)
    /**
     * users maps user id to that user's state; an installer of null means no installer was
     * recorded.
     */
    data class Pkg(
        val name: String,
        val system: Boolean,
        val installer: String?,
        val users: Map<Int, UserState>,
    )

    /**
     * These counters only feed the summary texts of PASS findings and do not affect any verdict.
     */
    private var packages = 0
    private var processes = 0
    private var files = 0
    private var lines = 0L

    /**
     * Stays null unless the caller sets it, and boot() then adds no SELinux finding at all.
     */
    var selinux: String? = null
    /**
     * Only changes the wording of the staging PASS finding: true means the folder's files were
     * listed, so an empty result can be stated as an empty folder.
     */
    var stagingListed = false

    /**
     * Only the key is looked up in the database and compared to tool prefixes; the value is stored
     * and shown in the tool hit text but is never matched.
     */
    fun prop(key: String, value: String) {
        props[key] = value
        db.byProp(key)?.let { iocHits[t("system property ", "sistemos savybė ") + key] = it }
        if (ToolSignatures.propPrefixes.any { key.startsWith(it) }) {
            toolHits.add(t("system property ", "sistemos savybė ") + "$key=$value")
        }
    }

    /**
     * Settings are judged later, in settingsResult(), by exact string comparison.
     */
    fun setting(key: String, value: String) { settings[key] = value }

    /**
     * Process names are matched on their last path segment, while the staging check uses the full
     * command line when one is given.
     */
    fun process(user: String, name: String, label: String? = null, args: String? = null) {
        // Names starting with "[" are skipped before counting, so kernel threads never reach the
        // process total.
        if (name.startsWith("[")) return // kernel threads
        processes++
        val base = name.substringAfterLast('/')

        // For example, a name of "/system/bin/foo" is looked up as "foo", and the description
        // records the base name together with the owning user.
        db.byProcess(base)?.let { iocHits[t("running process ", "veikiantis procesas ") + "\"$base\" ($user)"] = it }
        ToolSignatures.processTool(base)?.let {
            toolHits.add(t("running process ", "veikiantis procesas ") + "\"$base\" ($user) — $it")
        }
        // Any listed substring of the security label counts, so a label only has to contain a
        // root-only context to be reported.
        if (label != null && ToolSignatures.selinuxLabels.any { label.contains(it) }) {
            toolHits.add(t("process in a root-only security context: ", "procesas root saugumo kontekste: ") + "$base [$label]")
        }

        // For example, name "sh" with args "/data/local/tmp/x -d" gives full "/data/local/tmp/x
        // -d", which starts with a staging prefix and is recorded as staged.
        val full = if (args.isNullOrBlank()) name else args
        if (STAGING_DIRS.any { full.startsWith(it) }) {
            stagedProcesses.add("$full ($user)")
        }
    }

    /**
     * Every package is counted and matched against indicators and tool packages, including system
     * apps and this app itself.
     */
    fun pkg(p: Pkg) {
        packages++
        val present = p.users.filter { it.value.installed }.keys.sorted()
        // present holds sorted user ids where the package is installed; for users {10: installed,
        // 0: installed} it is [0, 10], which appears as "0,10" in the hit text.
        db.byPackage(p.name)?.let {
            iocHits[t("installed package ", "įdiegtas paketas ") + p.name +
                t(" (user ", " (naudotojas ") + present.joinToString(",") + ")"] = it
            iocPackages.add(p.name)
        }
        ToolSignatures.packages[p.name]?.let {
            toolHits.add(t("installed app ", "įdiegta programa ") + p.name + " — $it")
            toolPackages.add(p.name)
        }

        // System apps and this app are kept out of the profile, hidden and store-less lists,
        // though they were already matched above.
        if (!p.system && p.name != selfPackage) {
            // User 0 is skipped, so with present [0, 10] only "name (profile 10)" is added.
            present.filter { it != 0 }.forEach { otherUserApps.add(p.name + t(" (profile ", " (profilis ") + "$it)") }
            // An app is hidden only if some user has it both installed and hidden.
            if (p.users.values.any { it.installed && it.hidden }) hiddenApps.add(p.name)
            // no installer recorded, or installed by the shell: no app store was involved
            if (present.isNotEmpty() && (p.installer == null || p.installer == "com.android.shell")) {
                // present must be non-empty, so a package not installed for any user is never
                // listed as store-less.
                storelessApps.add(p.name)
            }
        }
    }

    /**
     * The full path is looked up first; the bare file name is tried only when the path has no
     * match.
     */
    fun file(path: String) {
        files++
        (db.byFilePath(path) ?: db.byFileName(path.substringAfterLast('/')))
            ?.let { iocHits[t("file ", "failas ") + path] = it }
        // Tool files must match a listed path exactly, not just by name.
        if (path in ToolSignatures.files) toolHits.add(t("file ", "failas ") + path)
        // Any path under /data/local/ matches the second prefix, so files in /data/local/tmp/ and
        // its sibling folders are all recorded.
        if (STAGING_DIRS.any { path.startsWith(it) }) stagedFiles.add(path)
    }

    /**
     * One line of a system log. Picks out domain- and IP-like tokens and
     * matches them against the indicators. Only each token is lowercased,
     * never the whole line.
     */
    fun text(line: String) {
        // The line is scanned once, character by character, and only tokens containing a dot and
        // at least four characters reach the database.
        lines++
        val n = line.length
        // start is -1 while outside a token; dots is reset whenever a new token begins.
        var start = -1
        var dots = 0
        // token reads start from the enclosing scope, so it must run before start is reset to -1.
        fun token(end: Int) {
            // trim leading and trailing dots and dashes
            var a = start; var b = end
            // For example, "..evil.com-" is trimmed to "evil.com"; a token that falls under four
            // characters after trimming is dropped.
            while (a < b && (line[a] == '.' || line[a] == '-')) a++
            while (b > a && (line[b - 1] == '.' || line[b - 1] == '-')) b--
            if (b - a < 4) return
            // Lowercasing only the trimmed slice keeps the cost per token, not per line.
            val token = line.substring(a, b).lowercase()
            // IP lookup comes first, and return stops at the first match, so a token records at
            // most one network hit.
            db.byIp(token)?.let { netHit(token, it, line); return }
            // not a known IP: try the name and then each parent domain
            var rest = token
            // For "a.b.evil.com" this tries "a.b.evil.com", "b.evil.com" and "evil.com", then
            // stops because "com" has no dot, so top-level domains are never looked up on their
            // own.
            while (true) {
                db.byDomain(rest)?.let { netHit(rest, it, line); return }
                val i = rest.indexOf('.')
                if (i < 0) return
                rest = rest.substring(i + 1)
                if ('.' !in rest) return // stop before a bare top-level domain
            }
        }

        // The loop runs to n inclusive and treats that extra position as a space, so a token that
        // ends the line is still flushed.
        for (i in 0..n) {
            val c = if (i < n) line[i] else ' '
            val inToken = c in 'a'..'z' || c in '0'..'9' || c == '.' || c == '-' || c in 'A'..'Z'
            if (inToken) {
                if (start < 0) { start = i; dots = 0 }
                if (c == '.') dots++
            } else if (start >= 0) {
                // These length and dot checks apply before trimming; token() checks the length
                // again afterwards, and a trimmed token with no dot fails the IP lookup and its
                // only domain lookup.
                if (dots > 0 && i - start >= 4) token(i)
                start = -1
            }
        }
    }

    /**
     * The first mention keeps a sample line, trimmed and cut to 160 characters; later mentions
     * only raise the count. For example, "x.evil.com" and "y.evil.com" both matching "evil.com"
     * share one entry with count 2.
     */
    private fun netHit(address: String, threat: Threat, line: String) {
        netHits[address]?.let { it.count++ } ?: run { netHits[address] = NetHit(threat, line.trim().take(160)) }
    }
    /**
     * count starts at 1 because an entry is created by its first mention.
     */
    private class NetHit(val threat: Threat, val sample: String) { var count = 1 }

    /**
     * The order of this list fixes the order of the sections; each call rebuilds the results from
     * the current state.
     */
    fun results(): List<CheckResult> = listOf(indicators(), boot(), tools(), staging(), settingsResult(), apps(), coverage())

    // ---- Indicators -------------------------------------------------------

    private fun indicators(): CheckResult {
        // Holds one FAIL for file, process, package or property hits, plus separate findings for
        // network addresses, or a single PASS when there is nothing.
        val f = mutableListOf<Finding>()

        // All of these hits go into one finding; its guide is TARGETED if any threat is not
        // stalkerware, and STALKERWARE only when every threat is stalkerware.
        if (iocHits.isNotEmpty()) {
            f += Finding(Severity.FAIL,
                t("${iocHits.size} trace(s) of known spyware in the system",
                  "Žinomų šnipinėjimo programų pėdsakų sistemoje: ${iocHits.size}"),
                iocHits.entries.joinToString("\n") { (where, ioc) -> "• $where\n  ${ioc.name}" },
                expertAdvice(), iocPackages.toList(),
                if (iocHits.values.any { !it.stalkerware }) Guide.TARGETED else Guide.STALKERWARE)
        }

        // Stalkerware domains also appear for someone merely shopping for one,
        // so they sit one notch below a targeted-spyware signature.
        val targeted = netHits.filterValues { !it.threat.stalkerware }
        // The stalkerware flag splits network hits between a FAIL and a WARN, and both findings
        // can appear together.
        val stalkerware = netHits.filterValues { it.threat.stalkerware }
        if (targeted.isNotEmpty()) {
            f += Finding(Severity.FAIL,
                t("System logs mention ${targeted.size} address(es) used by known spyware",
                  "Sistemos žurnaluose minimi žinomų šnipinėjimo programų adresai: ${targeted.size}"),
                describe(targeted), expertAdvice(), guide = Guide.TARGETED)
        }
        if (stalkerware.isNotEmpty()) {
            f += Finding(Severity.WARN,
                t("System logs mention ${stalkerware.size} stalkerware-related address(es)",
                  "Sistemos žurnaluose minimi su sekimo programomis susiję adresai: ${stalkerware.size}"),
                describe(stalkerware),
                t("This can be a stalkerware app talking to its server, or simply someone visiting the vendor's website. Check the log line, and the app results above.",
                  "Tai gali būti sekimo programa, bendraujanti su savo serveriu, arba tiesiog kažkas lankėsi gamintojo svetainėje. Patikrinkite žurnalo eilutę ir programų rezultatus aukščiau."))
        }

        // The PASS summary counts file indicators as paths plus names added together.
        if (f.isEmpty()) {
            f += Finding(Severity.PASS,
                t("No traces of known spyware found",
                  "Žinomų šnipinėjimo programų pėdsakų nerasta"),
                t("Compared $processes processes, $packages packages, $files files, ${props.size} system properties and $lines lines of system logs with ${db.indicatorCount} indicators (${db.size("domains")} domains, ${db.size("processes")} process names, ${db.size("file_paths") + db.size("file_names")} files).",
                  "Palyginta procesų: $processes, paketų: $packages, failų: $files, sistemos savybių: ${props.size}, sistemos žurnalų eilučių: $lines — su ${db.indicatorCount} indikatoriais (domenų: ${db.size("domains")}, procesų pavadinimų: ${db.size("processes")}, failų: ${db.size("file_paths") + db.size("file_names")})."))
        }
        return CheckResult("deep.indicators",
            t("Traces of known spyware", "Žinomų šnipinėjimo programų pėdsakai"),
            CheckCategory.THREATS,
            t("Pegasus, Predator and similar spyware do not show up as apps, but they leave traces: process names, files, system properties, and the servers they talk to. This compares the system's own records with the traces published by Amnesty's Security Lab and other researchers.",
              "„Pegasus“, „Predator“ ir panašios šnipinėjimo programos nerodomos kaip programėlės, tačiau palieka pėdsakų: procesų pavadinimus, failus, sistemos savybes ir serverius, su kuriais bendrauja. Čia sistemos įrašai palyginami su pėdsakais, kuriuos paskelbė „Amnesty“ saugumo laboratorija ir kiti tyrėjai."),
            f)
    }

    /**
     * Lists at most the first 12 addresses in order of first appearance, each with its count and
     * sample line, while the finding title gives the full count.
     */
    private fun describe(hits: Map<String, NetHit>) =
        hits.entries.take(12).joinToString("\n\n") { (addr, h) ->
            "• $addr — ${h.threat.name} (×${h.count})\n  ${h.sample}"
        }

    // ---- Boot and system state --------------------------------------------

    private fun boot(): CheckResult {
        // Verified-boot state, SELinux mode and debug-build properties each add their own findings
        // independently.
        val f = mutableListOf<Finding>()

        val vbState = props["ro.boot.verifiedbootstate"]
        // ro.boot.flash.locked takes precedence, and the fallback is only read when it is absent;
        // the lock state matters only for the yellow case.
        val locked = props["ro.boot.flash.locked"] ?: props["ro.boot.vbmeta.device_state"]
        // Either "1" or "locked" counts as locked; any other value, or none, counts as unlocked.
        val isLocked = locked == "1" || locked == "locked"
        // Branches are tried in order: a missing state gives INFO and green gives PASS whatever
        // the lock says. Yellow with "unlocked", or any other value such as "orange", falls to
        // FAIL and is shown in the title, for example "(yellow)".
        when {
            vbState == null -> f += Finding(Severity.INFO,
                t("Boot state is not included in this data", "Šiuose duomenyse nėra įkrovos būsenos"))
            vbState == "green" -> f += Finding(Severity.PASS,
                t("Verified boot: stock system, bootloader locked", "Patikrinta įkrova: gamyklinė sistema, įkroviklis užrakintas"))
            vbState == "yellow" && isLocked -> f += Finding(Severity.PASS,
                t("Verified boot: locked, with a custom system key", "Patikrinta įkrova: užrakinta, su pasirinktiniu sistemos raktu"),
                t("Normal for GrapheneOS and similar systems. The phone shows the key's fingerprint on a yellow screen at every boot — compare it once with the one published by your OS.",
                  "Įprasta „GrapheneOS“ ir panašioms sistemoms. Telefonas kiekvieno įjungimo metu geltoname ekrane rodo rakto atspaudą — kartą palyginkite jį su jūsų OS paskelbtuoju."))
            else -> f += Finding(Severity.FAIL,
                t("Bootloader is unlocked or the system failed verification ($vbState)",
                  "Įkroviklis atrakintas arba sistema nepraėjo patikros ($vbState)"),
                t("Anyone with the phone in hand can replace the operating system, and the system no longer proves it is unmodified.",
                  "Bet kas, turintis telefoną rankose, gali pakeisti operacinę sistemą, o sistema nebeįrodo, kad ji nepakeista."),
                t("Reinstall the official system and lock the bootloader before trusting this phone.",
                  "Prieš pasitikėdami šiuo telefonu, įdiekite oficialią sistemą iš naujo ir užrakinkite įkroviklį."))
        }

        // The comparison ignores case, so "enforcing" passes; any other mode string, for example
        // "Permissive", is a FAIL that names the mode.
        selinux?.let { mode ->
            f += if (mode.equals("Enforcing", ignoreCase = true)) {
                Finding(Severity.PASS, t("SELinux is enforcing", "SELinux veikia priverstiniu režimu"))
            } else {
                Finding(Severity.FAIL,
                    t("SELinux is not enforcing ($mode)", "SELinux neveikia priverstiniu režimu ($mode)"),
                    t("The system's main barrier between apps is switched off. That does not happen on a healthy phone.",
                      "Pagrindinė sistemos užtvara tarp programų išjungta. Sveikame telefone taip nebūna."))
            }
        }

        // Missing properties add nothing; for example, ro.build.type "userdebug" or ro.build.tags
        // "test-keys" each add one line.
        val debug = buildList {
            if (props["ro.debuggable"] == "1") add("ro.debuggable=1")
            if (props["ro.secure"] == "0") add("ro.secure=0")
            if (props["ro.build.type"].let { it != null && it != "user" }) add("ro.build.type=${props["ro.build.type"]}")
            if (props["ro.build.tags"].let { it != null && !it.contains("release-keys") }) add("ro.build.tags=${props["ro.build.tags"]}")
        }
        // All debug signs share one WARN rather than producing one finding each.
        if (debug.isNotEmpty()) {
            f += Finding(Severity.WARN,
                t("This is a development or debug build of Android",
                  "Tai kūrėjams skirta arba derinimo „Android“ versija"),
                debug.joinToString("\n") { "• $it" },
                t("Such builds allow root access by design. Do not use one for sensitive work.",
                  "Tokios versijos pagal paskirtį leidžia root prieigą. Nenaudokite jų jautriam darbui."))
        }

        return CheckResult("deep.boot",
            t("System integrity", "Sistemos vientisumas"),
            CheckCategory.HARDENING,
            t("Whether the phone started an unmodified operating system with its protections on. Persistent spyware has to break this chain to survive a restart.",
              "Ar telefonas paleido nepakeistą operacinę sistemą su įjungtomis apsaugomis. Ilgalaikė šnipinėjimo programa turi sulaužyti šią grandinę, kad išliktų po perkrovimo."),
            f)
    }

    // ---- Tools and staging ------------------------------------------------

    private fun tools(): CheckResult {
        // Produces exactly one finding: a FAIL listing every tool hit, with the tool package names
        // attached, or a PASS with counts.
        val f = if (toolHits.isNotEmpty()) listOf(Finding(Severity.FAIL,
            t("${toolHits.size} sign(s) of rooting or hooking tools",
              "Root ar įsiterpimo įrankių požymių: ${toolHits.size}"),
            toolHits.joinToString("\n") { "• $it" },
            t("If you did not install these yourself, treat the phone as compromised.",
              "Jei patys jų nediegėte, laikykite telefoną pažeistu."),
            toolPackages.toList(), guide = Guide.ROOT_TOOLS)
        ) else listOf(Finding(Severity.PASS,
            t("No rooting or hooking tools running or installed",
              "Nėra veikiančių ar įdiegtų root ar įsiterpimo įrankių"),
            t("Checked $processes processes and $packages packages.",
              "Patikrinta procesų: $processes, paketų: $packages.")))
        return CheckResult("deep.tools",
            t("Rooting & hooking tools (system level)", "Root ir įsiterpimo įrankiai (sistemos lygiu)"),
            CheckCategory.THREATS,
            t("Root managers, hooking frameworks and instrumentation tools, looked for where an app cannot see: running processes, their security contexts, system properties and protected folders.",
              "Root tvarkyklės, įsiterpimo karkasai ir instrumentavimo įrankiai, ieškomi ten, kur programa nemato: tarp veikiančių procesų, jų saugumo kontekstų, sistemos savybių ir apsaugotų aplankų."),
            f)
    }

    /**
     * Running from a staging folder is a FAIL, while files merely lying there are a WARN.
     */
    private fun staging(): CheckResult {
        val f = mutableListOf<Finding>()
        // Titles give the full count, but lists stop at 15; for example, 20 staged files show 20
        // in the title and 15 bullets.
        if (stagedProcesses.isNotEmpty()) {
            f += Finding(Severity.FAIL,
                t("${stagedProcesses.size} program(s) running from a temporary folder",
                  "Iš laikino aplanko paleistų programų: ${stagedProcesses.size}"),
                stagedProcesses.take(15).joinToString("\n") { "• $it" },
                t("Nothing legitimate runs from here on a normal phone; exploits drop their payloads in exactly these folders. Get the phone checked.",
                  "Įprastame telefone iš čia niekas teisėtai nepaleidžiama; pažeidžiamumų išnaudojimo kodas savo krovinius palieka būtent šiuose aplankuose. Atiduokite telefoną patikrinti."))
        }
        if (stagedFiles.isNotEmpty()) {
            f += Finding(Severity.WARN,
                t("${stagedFiles.size} file(s) left in the temporary staging folder",
                  "Laikiname aplanke paliktų failų: ${stagedFiles.size}"),
                stagedFiles.take(15).joinToString("\n") { "• $it" },
                t("Usually leftovers from a computer installing apps over USB debugging. If nobody has connected this phone to a computer, ask why they are there.",
                  "Dažniausiai tai likučiai po programų diegimo iš kompiuterio per USB derinimą. Jei niekas šio telefono prie kompiuterio nejungė, verta išsiaiškinti, kodėl jie čia."))
        }
        // Without a file listing, the PASS can only claim that no program runs from the folder,
        // and its detail says so.
        if (f.isEmpty()) f += if (stagingListed) Finding(Severity.PASS,
            t("Temporary staging folder is empty", "Laikinas aplankas tuščias"))
        else Finding(Severity.PASS,
            t("No program is running from a temporary folder", "Iš laikino aplanko nepaleista jokia programa"),
            t("A bug report does not list the folder's files; the direct scan does.",
              "Klaidų ataskaitoje aplanko failų sąrašo nėra; tiesioginė patikra jį mato."))
        return CheckResult("deep.staging",
            t("Staged files & stray programs", "Paruošti failai ir pašalinės programos"),
            CheckCategory.THREATS,
            t("Exploit chains and anyone installing spyware by cable use /data/local/tmp as their workbench: files are dropped there and started from there.",
              "Pažeidžiamumų išnaudojimo grandinės ir visi, diegiantys šnipinėjimo programas per kabelį, kaip darbastalį naudoja /data/local/tmp: ten paliekami ir iš ten paleidžiami failai."),
            f)
    }

    // ---- Settings ---------------------------------------------------------

    private fun settingsResult(): CheckResult {
        // Each setting must equal the exact string shown to count; a setting that is absent never
        // counts as switched off.
        val risky = buildList {
            if (settings["package_verifier_enable"] == "0") add(t("app verification is switched off", "programų tikrinimas išjungtas") + " (package_verifier_enable=0)")
            if (settings["package_verifier_user_consent"] == "-1") add(t("Play Protect scanning was declined", "„Play Protect“ tikrinimo atsisakyta") + " (package_verifier_user_consent=-1)")
            if (settings["upload_apk_enable"] == "0") add(t("unknown apps are not sent for checking", "nežinomos programos nesiunčiamos tikrinti") + " (upload_apk_enable=0)")
        }
        val f = mutableListOf<Finding>()
        // Always exactly one PASS or WARN, and then possibly an INFO about USB debugging that does
        // not affect that verdict.
        f += if (risky.isEmpty()) Finding(Severity.PASS,
            t("No protection has been switched off", "Jokia apsauga nėra išjungta"))
        else Finding(Severity.WARN,
            t("${risky.size} protection(s) switched off", "Išjungtų apsaugų: ${risky.size}"),
            risky.joinToString("\n") { "• $it" },
            t("Stalkerware installers ask for exactly this, so that the phone stops warning about them. Turn it back on in Play Store → Play Protect unless you chose it.",
              "Sekimo programų diegėjai prašo būtent to, kad telefonas apie jas nebeįspėtų. Įjunkite iš naujo: „Play“ parduotuvė → „Play Protect“, nebent taip pasirinkote patys."))
        if (settings["adb_enabled"] == "1") f += Finding(Severity.INFO,
            t("USB debugging is on", "USB derinimas įjungtas"),
            t("Needed for this scan. Turn it off afterwards: with it on, a computer the phone has trusted can take full control.",
              "Reikalingas šiai patikrai. Po jos išjunkite: kol jis įjungtas, kompiuteris, kuriuo telefonas pasitikėjo, gali perimti visą valdymą."))
        return CheckResult("deep.settings",
            t("Protections switched off", "Išjungtos apsaugos"),
            CheckCategory.HARDENING,
            t("System settings that spyware or the person installing it changes so that the phone stops objecting.",
              "Sistemos nustatymai, kuriuos pakeičia šnipinėjimo programa arba ją diegiantis asmuo, kad telefonas nebeprieštarautų."),
            f)
    }

    // ---- Hidden apps and other user profiles -------------------------------

    private fun apps(): CheckResult {
        // Lists are capped at 20 hidden apps and 30 for each of the other two, while titles give
        // full counts.
        val f = mutableListOf<Finding>()
        if (hiddenApps.isNotEmpty()) f += Finding(Severity.WARN,
            t("${hiddenApps.size} installed app(s) are hidden from the system's app list",
              "Sistemos programų sąraše paslėptų įdiegtų programų: ${hiddenApps.size}"),
            hiddenApps.take(20).joinToString("\n") { "• $it" },
            t("Only a device-management tool or a privileged app can hide another app. Make sure you know who did.",
              "Paslėpti kitą programą gali tik įrenginių valdymo įrankis arba privilegijuota programa. Įsitikinkite, kad žinote, kas tai padarė."))
        if (otherUserApps.isNotEmpty()) f += Finding(Severity.INFO,
            t("${otherUserApps.size} app(s) live in other profiles",
              "Kituose profiliuose esančių programų: ${otherUserApps.size}"),
            otherUserApps.take(30).joinToString("\n") { "• $it" },
            t("Work profiles, private space and secondary users are invisible to a normal scan. These apps were checked against the indicators too.",
              "Darbo profiliai, privati erdvė ir papildomi naudotojai įprastai patikrai nematomi. Šios programos taip pat palygintos su indikatoriais."))
        if (storelessApps.isNotEmpty()) f += Finding(Severity.INFO,
            t("${storelessApps.size} app(s) were installed without any app store",
              "Be jokios programų parduotuvės įdiegtų programų: ${storelessApps.size}"),
            storelessApps.take(30).joinToString("\n") { "• $it" },
            t("Installed from a computer over USB or by a system tool. Expected for apps you built or sideloaded yourself; anything else deserves a question.",
              "Įdiegtos iš kompiuterio per USB arba sisteminiu įrankiu. Tikėtina programoms, kurias patys sukūrėte ar įdiegėte rankiniu būdu; visa kita verta klausimo."))
        // PASS only when none of the three lists has anything in it.
        if (f.isEmpty()) f += Finding(Severity.PASS,
            t("No hidden apps, extra profiles or store-less installs", "Nėra paslėptų programų, papildomų profilių ar diegimų be parduotuvės"),
            t("Looked at $packages packages across all users.", "Peržiūrėta paketų visuose naudotojuose: $packages."))
        return CheckResult("deep.apps",
            t("Hidden apps & other profiles", "Paslėptos programos ir kiti profiliai"),
            CheckCategory.APPS,
            t("The system's full package records: apps hidden from the launcher by policy, apps in work or secondary profiles, and apps that arrived by cable instead of a store.",
              "Visi sistemos paketų įrašai: politikos paslėptos programos, darbo ar papildomų profilių programos ir programos, atkeliavusios kabeliu, o ne iš parduotuvės."),
            f)
    }

    /**
     * Static text with a fixed INFO finding, independent of anything fed in.
     */
    private fun coverage() = CheckResult("deep.coverage",
        t("What this deep scan covers", "Ką apima ši gili patikra"),
        CheckCategory.THREATS,
        t("A deep scan reads what the system records about itself. It is the same kind of data Amnesty's MVT analyses, checked on the phone instead of on a computer.",
          "Gili patikra skaito tai, ką sistema įrašo apie save. Tai tokie patys duomenys, kokius analizuoja „Amnesty“ MVT, tik tikrinami telefone, o ne kompiuteryje."),
        listOf(Finding(Severity.INFO,
            t("A clean deep scan lowers the odds; it is not proof", "Švari gili patikra sumažina tikimybę, bet nėra įrodymas"),
            t("It finds known spyware that left traces in this data, and the tools any spyware needs. It cannot read the kernel, memory, or other apps' private files, and spyware that has not been published yet has no indicators. Logs also only go back hours or days.",
              "Ji randa žinomas šnipinėjimo programas, palikusias pėdsakų šiuose duomenyse, ir įrankius, kurių reikia bet kuriai šnipinėjimo programai. Ji negali skaityti branduolio, atminties ar kitų programų privačių failų, o dar nepaskelbtos šnipinėjimo programos neturi indikatorių. Be to, žurnalai siekia tik kelias valandas ar dienas."),
            t("At real risk? Ask Access Now's Digital Security Helpline (help@accessnow.org) or Amnesty's Security Lab for a forensic analysis — and keep the phone as it is.",
              "Gresia realus pavojus? Kreipkitės į „Access Now“ skaitmeninio saugumo pagalbos liniją (help@accessnow.org) arba „Amnesty“ saugumo laboratoriją dėl kriminalistinės analizės — ir telefono nekeiskite.")))
    )

    /**
     * Shared by both FAIL findings in indicators() so they give the same advice.
     */
    private fun expertAdvice() = t(
        "Treat this as serious until an expert says otherwise. Do not reset or clean the phone — that destroys the evidence. Stop using it for sensitive conversations, and from a different device contact Access Now's Digital Security Helpline (help@accessnow.org) or Amnesty's Security Lab with this report.",
        "Laikykite tai rimtu dalyku, kol ekspertas nepasakys kitaip. Neatkurkite ir nevalykite telefono — taip sunaikinsite įrodymus. Nebenaudokite jo jautriems pokalbiams ir iš kito įrenginio su šia ataskaita kreipkitės į „Access Now“ skaitmeninio saugumo pagalbos liniją (help@accessnow.org) arba „Amnesty“ saugumo laboratoriją."
    )

    companion object {
        // Both are prefixes matched with startsWith, and every path under "/data/local/tmp/" also
        // starts with "/data/local/".
        private val STAGING_DIRS = listOf("/data/local/tmp/", "/data/local/")
    }
}
