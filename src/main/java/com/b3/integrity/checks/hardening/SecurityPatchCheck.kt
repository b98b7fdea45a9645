/*
 * Reports the device's identity and grades the age of its security patch, always returning two
 * findings in that order. The first is an INFO line built from Build fields, with the OS label
 * chosen by isGrapheneOs, which checks whether any of three packages is installed. The second
 * comes from parsing Build.VERSION.SECURITY_PATCH as a date. If parsing fails, it is an ungraded
 * INFO showing the raw text. Otherwise its severity depends on how many whole months have passed
 * since the patch date.
 */
package com.b3.integrity.checks.hardening

import android.content.Context
import android.os.Build
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

class SecurityPatchCheck : Check {
    override val id = "hardening.security_patch"
    override val category = CheckCategory.HARDENING
    override val title: String
        get() = t("OS & security patch level", "OS ir saugumo pataisų lygis")
    override val explanation: String
        get() = t(
            "Google ships security patches monthly. The further behind your patch level is, " +
                "the more publicly-known vulnerabilities remain unfixed on your device. " +
                "GrapheneOS typically ships these faster than stock Android.",
            "„Google“ saugumo pataisas išleidžia kas mėnesį. Kuo labiau atsiliekate, " +
                "tuo daugiau viešai žinomų pažeidžiamumų lieka nepataisytų jūsų įrenginyje. " +
                "„GrapheneOS“ jas paprastai pristato greičiau nei standartinis „Android“."
        )

    override suspend fun run(context: Context): List<Finding> {
        val findings = mutableListOf<Finding>()

        // GrapheneOS fingerprint: distinctive system apps.
        val isGrapheneOs = isGrapheneOs(context)

        // The title is built straight from the Build fields and is not passed through t, unlike
        // the other texts.
        findings += Finding(
            Severity.INFO,
            "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
            t("OS build: ", "OS versija: ") + Build.DISPLAY + "\n" +
                t("Detected OS: ", "Aptikta OS: ") +
                (if (isGrapheneOs) t("GrapheneOS (hardened)", "GrapheneOS (sustiprinta)")
                else t("Stock / other Android", "Standartinis / kitas „Android“"))
        )

        val patchStr = Build.VERSION.SECURITY_PATCH
        // LocalDate.parse expects ISO yyyy-MM-dd text. An empty or differently formatted string
        // throws, and runCatching turns that into null so the check still returns a finding.
        val patchDate = runCatching { LocalDate.parse(patchStr) }.getOrNull()
        if (patchDate == null) {
            findings += Finding(
                Severity.INFO,
                t("Security patch level: ", "Saugumo pataisų lygis: ") + patchStr
            )
        } else {
            // Today's date depends on the device clock and time zone. A patch date later than
            // today gives a negative month count, which falls into the PASS case.
            val today = LocalDate.now(ZoneId.systemDefault())
            // Counts complete months only, dropping any partial month. For a patch on the 5th of a
            // month, the 4th of the third month after it gives 2, which is WARN. The 5th of that
            // same month gives 3, still WARN. The 5th of the fourth month after gives 4, which is
            // FAIL.
            val months = ChronoUnit.MONTHS.between(patchDate, today)
            // The bands are: 1 or fewer months is PASS, 2 to 3 is WARN, and 4 or more is FAIL.
            val sev = when {
                months <= 1 -> Severity.PASS
                months <= 3 -> Severity.WARN
                else -> Severity.FAIL
            }
            // The title appends the month count, the detail text is chosen from the same severity,
            // and the advice is null for PASS, so only WARN and FAIL carry the update advice.
            findings += Finding(
                sev,
                t("Security patch: ", "Saugumo pataisa: ") + patchStr +
                    t(" (~" + months + " month(s) old)",
                        " (~" + months + " mėn. senumo)"),
                when (sev) {
                    Severity.PASS -> t("Up to date.", "Atnaujinta.")
                    Severity.WARN -> t("A little behind; an update is likely available.",
                        "Šiek tiek atsilieka; tikėtina, kad atnaujinimas jau prieinamas.")
                    else -> t("Significantly behind — known vulnerabilities may be unpatched.",
                        "Gerokai atsilieka — žinomi pažeidžiamumai gali būti nepataisyti.")
                },
                if (sev != Severity.PASS) t(
                    "Install system updates (Settings → System → Update). If your device " +
                        "no longer receives updates, consider GrapheneOS on a supported Pixel.",
                    "Įdiekite sistemos atnaujinimus (Nustatymai → Sistema → Atnaujinimas). " +
                        "Jei jūsų įrenginys nebegauna atnaujinimų, apsvarstykite „GrapheneOS“ " +
                        "palaikomame „Pixel“ telefone."
                ) else null
            )
        }
        return findings
    }

    /**
     * getPackageInfo throws for a package that is not installed, and runCatching turns that into a
     * failed result. The function returns true as soon as any one of the three listed packages
     * resolves, and any stops at that first success.
     */
    private fun isGrapheneOs(context: Context): Boolean {
        val pm = context.packageManager
        val indicators = listOf("app.grapheneos.pdfviewer", "app.grapheneos.camera", "org.grapheneos.apps")
        return indicators.any { pkg -> runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess }
    }
}
