/*
 * Reads the secure setting that lists enabled accessibility services and returns one finding: PASS
 * when the setting is empty, otherwise WARN naming each app. Each colon-separated component is cut
 * down to its package, given a label through the package manager, and deduplicated before
 * counting.
 */
package com.b3.integrity.checks.apps

import android.content.Context
import android.provider.Settings
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t

/**
 * Apps with Accessibility access can read the screen and perform actions for the user.
 * Legit for screen readers / some password managers, but it's THE tool of banking trojans
 * and stalkerware. We list them so the user can audit.
 */
class AccessibilityServicesCheck : Check {
    override val id = "apps.accessibility_services"
    override val title get() = t("Accessibility access", "Pritaikymo neįgaliesiems prieiga")
    override val category = CheckCategory.APPS
    override val explanation get() = t(
        "An app with Accessibility access can read everything on your screen and tap for you. " +
            "It's essential for screen readers and some password managers, but it's also the favourite " +
            "tool of banking trojans and stalkerware. Every app in this list should be one you recognise and trust.",
        "Programa su pritaikymo neįgaliesiems prieiga gali matyti viską jūsų ekrane ir spausti už jus. " +
            "Ji būtina ekrano skaitytuvams ir kai kurioms slaptažodžių tvarkyklėms, tačiau tai ir " +
            "mėgstamiausias bankinių trojanų bei sekimo programų įrankis. Kiekviena šiame sąraše esanti " +
            "programa turi būti jums žinoma ir patikima."
    )

    /**
     * Every path returns a list with exactly one finding.
     */
    override suspend fun run(context: Context): List<Finding> {
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        )
        // A null value and a blank value both count as no service being enabled.
        if (enabled.isNullOrBlank()) {
            return listOf(Finding(Severity.PASS,
                t("No apps have Accessibility access", "Nė viena programa neturi pritaikymo neįgaliesiems prieigos"),
                t("Nothing is currently authorised to read your screen or tap for you.", "Šiuo metu niekas neturi teisės skaityti jūsų ekrano ar spausti už jus.")))
        }
        val pm = context.packageManager
        // The setting holds component names such as com.a/.Svc:com.b/.Svc2, so splitting on ':'
        // gives two entries. Blank pieces left by stray or trailing colons are dropped.
        val services = enabled.split(':').filter { it.isNotBlank() }
        // Each entry keeps only the text before '/', which is the package. A resolved label is
        // formatted as "Label  (pkg)". distinct() merges two services from one package into one
        // line, so com.a/.S1:com.a/.S2 gives a count of 1.
        val labels = services.map { component ->
            val pkg = component.substringBefore('/')
            // Falls back to the bare package name when the app can't be resolved
            runCatching {
                "${pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0))}  ($pkg)"
            }.getOrDefault(pkg)
        }.distinct()
        // The count in the title is the number of distinct app lines, not the number of services.
        return listOf(
            Finding(
                Severity.WARN,
                t("${labels.size} app(s) have Accessibility access", "Pritaikymo neįgaliesiems prieigą turi programų: ${labels.size}"),
                t("Apps that can read your screen and act for you:", "Programos, galinčios matyti jūsų ekraną ir veikti už jus:") + "\n" + labels.joinToString("\n") { "• $it" },
                t("Confirm you recognise and trust each of these. Revoke any you don't in " +
                    "Settings → Accessibility. If you see something you never installed, treat it as a serious red flag.",
                    "Įsitikinkite, kad kiekvieną iš jų atpažįstate ir ja pasitikite. Nepatikimoms atšaukite " +
                    "prieigą: Nustatymai → Pritaikymas neįgaliesiems. Jei matote ką nors, ko niekada nediegėte, " +
                    "tai rimtas pavojaus ženklas.")
            )
        )
    }
}
