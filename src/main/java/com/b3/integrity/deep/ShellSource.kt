/*
 * Runs a fixed sequence of shell commands and parses each output line inside its callback:
 * properties, SELinux mode, processes, the package dump, settings, file probes, then raw text
 * dumps. progress gets a stage label before each stage. The package parser is flushed after its
 * dump so the last package is emitted.
 */
package com.b3.integrity.deep

import com.b3.integrity.checks.threats.ThreatDb
import com.b3.integrity.checks.threats.ToolSignatures

/**
 * The live counterpart to reading a bugreport: runs the forensic dumps
 * through [sh], which feeds each output line to the given callback, and
 * passes the results to the [ForensicAnalyzer].
 */
class ShellSource(private val sh: (String, (String) -> Unit) -> Unit) {

    fun collect(
        db: ThreatDb,
        analyzer: ForensicAnalyzer,
        progress: (String) -> Unit,
    ) {
        progress("getprop")
        sh("getprop") { line -> PROP.find(line)?.let { analyzer.prop(it.groupValues[1], it.groupValues[2]) } }
        // Each non-blank line overwrites the mode, so the last one wins.
        sh("getenforce") { line -> if (line.isNotBlank()) analyzer.selinux = line.trim() }

        progress("ps")
        sh("ps -A -o LABEL,USER,PID,NAME,ARGS") { line ->
            val f = line.trim().split(WHITESPACE, limit = 5)
            // A limit of 5 keeps ARGS whole. The header row and rows with fewer than 4 fields are
            // skipped, and ARGS may be absent.
            if (f.size >= 4 && f[0] != "LABEL") analyzer.process(f[1], f[3], f[0], f.getOrNull(4))
        }

        progress("packages")
        val pkg = PackageDumpParser(analyzer::pkg)
        sh("dumpsys package packages") { pkg.feed(it) }
        pkg.flush()

        progress("settings")
        sh("settings list global; settings list secure") { line ->
            val eq = line.indexOf('=')
            // Splitting at the first '=' keeps any '=' inside the value. eq > 0 drops lines with
            // no key.
            if (eq > 0) analyzer.setting(line.substring(0, eq), line.substring(eq + 1))
        }

        progress("files")
        // Staging directory listing (capped at 500 entries), then probes
        // for the known tool and threat paths.
        sh("find /data/local/tmp -type f 2>/dev/null | head -n 500", analyzer::file)
        // Set after the listing runs, whatever it printed.
        analyzer.stagingListed = true
        // Paths are wrapped in single quotes below, so a path containing a quote would break the
        // shell quoting and is dropped.
        val paths = (ToolSignatures.files + db.filePaths).filter { it.startsWith("/") && '\'' !in it }
        // Batching bounds the command length. For example, 130 paths give three loops of 60, 60
        // and 10.
        for (chunk in paths.chunked(60)) {
            val list = chunk.joinToString(" ") { "'$it'" }
            // Only paths that exist are echoed, so analyzer.file receives only present files.
            sh("for f in $list; do [ -e \"\$f\" ] && echo \"\$f\"; done") { analyzer.file(it) }
        }

        for (c in TEXT_COMMANDS) {
            // The label is the command without its redirect, for example "dumpsys netstats".
            progress(c.substringBefore(" 2>"))
            sh(c, analyzer::text)
        }
    }

    private companion object {
        val PROP = Regex("""^\[([^\]]+)]: \[(.*)]$""")
        val WHITESPACE = Regex("\\s+")

        val TEXT_COMMANDS = listOf(
            "logcat -d -b main,system,crash,events -v brief 2>/dev/null",
            "dumpsys dnsresolver 2>/dev/null",
            "dumpsys connectivity 2>/dev/null",
            "dumpsys netstats 2>/dev/null",
            "dumpsys activity services 2>/dev/null",
        )
    }
}
