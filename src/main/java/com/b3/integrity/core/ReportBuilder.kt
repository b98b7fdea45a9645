/*
 * Formats a list of CheckResult into a plain-text report and passes it to the system share sheet.
 * build writes a device header and summary counts. It then writes one block per result with its
 * findings, recommendations and numbered ResponseGuide steps, and ends with a fixed closing note.
 * share calls build and wraps the text in a send intent. Every visible string goes through t as an
 * English and a Lithuanian pair.
 */
package com.b3.integrity.core

import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Turns a completed scan into plain text the user can save or send.
 */
object ReportBuilder {

    fun build(results: List<CheckResult>): String {
        // Uses local device time to the minute, with no zone in the text. Since share calls build
        // each time, the stamp is the moment of sharing.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        // Counts go by each result's worst severity, and INFO matches none of the three. So the
        // totals can fall short of results.size: five results with one INFO might give 3 passed, 1
        // warning and 0 failed, which adds up to 4.
        val pass = results.count { it.worst == Severity.PASS }
        val warn = results.count { it.worst == Severity.WARN }
        val fail = results.count { it.worst == Severity.FAIL }

        val b = StringBuilder()
        b.appendLine(t("B3 INTEGRITY — DEVICE REPORT", "B3 INTEGRITY — ĮRENGINIO ATASKAITA"))
        b.appendLine("=".repeat(34))
        b.appendLine(t("Device : ", "Įrenginys: ") + "${Build.MANUFACTURER} ${Build.MODEL}")
        b.appendLine(t("Android: ", "Android: ") + "${Build.VERSION.RELEASE} " +
            t("(patch ", "(pataisa ") + "${Build.VERSION.SECURITY_PATCH})")
        b.appendLine(t("Scanned: ", "Skenuota: ") + stamp)
        b.appendLine(t("Summary: ", "Santrauka: ") +
            t("$pass passed · $warn warnings · $fail failed",
              "$pass pavyko · $warn įspėjimai · $fail nepavyko"))
        b.appendLine()

        for (r in results) {
            b.appendLine("[${symbol(r.worst)}] ${r.title}")
            // An error line does not stop the findings below it from being listed.
            if (r.error != null) b.appendLine(t("    ! could not complete: ", "    ! nepavyko atlikti: ") + r.error)
            for (f in r.findings) {
                b.appendLine("    ${symbol(f.status)} ${f.summary}")
                // Splits the detail on line breaks, drops blank lines, then trims and indents the
                // rest by eight spaces. For example, "a\n\n  b " becomes two lines, a and b.
                f.detail?.lineSequence()?.forEach { line -> if (line.isNotBlank()) b.appendLine("        ${line.trim()}") }
                f.recommendation?.let { b.appendLine("        -> $it") }
                f.guide?.let { g ->
                    b.appendLine("        ${ResponseGuide.title()}:")
                    // Steps are numbered from 1, so list index 2 prints as 3. Step text that cites
                    // step numbers depends on this offset.
                    ResponseGuide.steps(g).forEachIndexed { i, s -> b.appendLine("        ${i + 1}. $s") }
                }
            }
            b.appendLine()
        }

        b.appendLine("-".repeat(34))
        // The closing note is added to every report, even when results is empty.
        b.appendLine(t(
            "Note: B3 Integrity compares installed apps with public indicators of known spyware and stalkerware, but it is not a forensic tool. Android's sandbox prevents any app from inspecting other apps' memory or the system itself. A clean report does not by itself prove the absence of advanced spyware; for that, use forensic tooling such as Amnesty's MVT.",
            "Pastaba: „B3 Integrity“ palygina įdiegtas programas su viešais žinomų šnipinėjimo ir sekimo programų indikatoriais, tačiau tai nėra kriminalistikos įrankis. „Android“ izoliavimas neleidžia jokiai programai tikrinti kitų programų atminties ar pačios sistemos. Švari ataskaita savaime neįrodo, kad nėra sudėtingų šnipinėjimo programų; tam naudokite kriminalistikos įrankius, pvz., „Amnesty“ MVT."
        ))
        return b.toString()
    }

    /** Open the system share sheet. Nothing here talks to a server. */
    fun share(context: Context, results: List<CheckResult>) {
        val text = build(results)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, t("B3 Integrity report — ", "B3 Integrity ataskaita — ") + Build.MODEL)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity.
        val chooser = Intent
            .createChooser(send, t("Share integrity report", "Dalytis ataskaita"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any failure to start the chooser, such as no app handling the intent, is caught and
        // dropped. In that case the call does nothing visible.
        runCatching { context.startActivity(chooser) }
    }

    private fun symbol(s: Severity) = when (s) {
        Severity.PASS -> "PASS"
        Severity.WARN -> "WARN"
        Severity.FAIL -> "FAIL"
        Severity.INFO -> "INFO"
    }
}
