/*
 * Reads two global device settings, the developer-options switch and ADB, and turns them into one
 * or two findings. The ADB finding always comes first: WARN when ADB is on, PASS when it is off.
 * An INFO finding about developer options is added only when they are on and ADB is off. Nothing
 * is kept between calls, so each run reads the settings again.
 */
package com.b3.integrity.checks.hardening

import android.content.Context
import android.provider.Settings
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t

class DeveloperOptionsCheck : Check {
    override val id = "hardening.developer_options"
    override val category = CheckCategory.HARDENING
    /**
     * A getter rather than a stored value, so the text is built again on every read instead of
     * once at construction.
     */
    override val title: String
        get() = t("Developer options & USB debugging", "Kūrėjo parinktys ir USB derinimas")
    override val explanation: String
        get() = t(
            "USB debugging (ADB) lets a computer issue privileged commands to the phone. " +
                "It's fine while you're actively developing, but left on it's a real risk " +
                "if the phone is plugged into an untrusted cable or charger.",
            "USB derinimas (ADB) leidžia kompiuteriui siųsti telefonui privilegijuotas komandas. " +
                "Tai nekenksminga, kol aktyviai programuojate, bet paliktas įjungtas kelia realią riziką, " +
                "jei telefonas prijungiamas prie nepatikimo laido ar įkroviklio."
        )

    override suspend fun run(context: Context): List<Finding> {
        val resolver = context.contentResolver
        // The default of 0 makes a missing setting count as off. Only the exact value 1 counts as
        // on, so any other stored number also reads as off.
        val devOn = Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        val adbOn = Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1

        val findings = mutableListOf<Finding>()
        // Exactly one of the two ADB findings is always added, so the list is never empty and the
        // ADB result is always at index 0.
        findings += if (adbOn) {
            Finding(
                Severity.WARN,
                t("USB debugging (ADB) is enabled", "USB derinimas (ADB) įjungtas"),
                t("A connected computer can run privileged commands over USB.",
                    "Prijungtas kompiuteris gali vykdyti privilegijuotas komandas per USB."),
                t("Turn off USB debugging in Settings → System → Developer options " +
                    "when you're not actively using it.",
                    "Išjunkite USB derinimą: Nustatymai → Sistema → Kūrėjo parinktys, " +
                    "kai jo aktyviai nenaudojate.")
            )
        } else {
            // The PASS finding is built from a severity and a title only, with no detail or advice
            // text.
            Finding(
                Severity.PASS,
                t("USB debugging is off", "USB derinimas išjungtas")
            )
        }
        // The INFO finding is skipped when ADB is on, because the WARN already covers that case.
        // The four cases are: dev on with ADB on gives WARN only; dev on with ADB off gives PASS
        // then INFO; dev off with ADB off gives PASS only; dev off with ADB on gives WARN only.
        if (devOn && !adbOn) {
            findings += Finding(
                Severity.INFO,
                t("Developer options are enabled", "Kūrėjo parinktys įjungtos"),
                t("Developer options are on but USB debugging is off.",
                    "Kūrėjo parinktys įjungtos, bet USB derinimas išjungtas."),
                t("Consider disabling developer options if you don't need them.",
                    "Apsvarstykite galimybę išjungti kūrėjo parinktis, jei jų nereikia.")
            )
        }
        return findings
    }
}
