/*
 * Asks the keyguard system service whether unlocking needs a credential and maps the answer to
 * exactly one finding: PASS when the device is secure, FAIL when it is not. Nothing is cached, so
 * each run queries the service again, and a lock change shows up on the next call.
 */
package com.b3.integrity.checks.hardening

import android.app.KeyguardManager
import android.content.Context
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t

class ScreenLockCheck : Check {
    override val id = "hardening.screen_lock"
    override val category = CheckCategory.HARDENING
    override val title: String
        get() = t("Secure lock screen", "Saugus ekrano užraktas")
    override val explanation: String
        get() = t(
            "A PIN, password or pattern is what makes your storage encryption actually " +
                "protect you. Without it, disk encryption keys are effectively unprotected " +
                "and anyone holding the phone can read it.",
            "PIN kodas, slaptažodis ar atrakinimo raštas yra tai, kas leidžia jūsų " +
                "atminties šifravimui iš tikrųjų jus apsaugoti. Be jo šifravimo raktai lieka " +
                "faktiškai neapsaugoti ir bet kas, paėmęs telefoną, gali jį perskaityti."
        )

    override suspend fun run(context: Context): List<Finding> {
        // This is an unchecked cast. If the lookup returns null or another type, the cast throws
        // and run fails instead of returning findings.
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // isDeviceSecure is true when a PIN, pattern or password is set. A swipe-only lock or no
        // lock at all gives false, which leads to the FAIL branch.
        return if (km.isDeviceSecure) {
            listOf(
                Finding(
                    Severity.PASS,
                    t("A secure lock screen is set", "Nustatytas saugus ekrano užraktas"),
                    t("The device requires a PIN, password or pattern to unlock.",
                        "Įrenginiui atrakinti reikalingas PIN kodas, slaptažodis arba raštas.")
                )
            )
        } else {
            // Only the FAIL finding carries advice text as a fourth argument. The PASS finding has
            // just a title and a detail.
            listOf(
                Finding(
                    Severity.FAIL,
                    t("No secure lock screen", "Nėra saugaus ekrano užrakto"),
                    t("This device can be unlocked without any credential.",
                        "Šį įrenginį galima atrakinti be jokių prisijungimo duomenų."),
                    t("Set a PIN or password in Settings → Security. Prefer a 6+ digit " +
                        "PIN or an alphanumeric password.",
                        "Nustatykite PIN kodą arba slaptažodį: Nustatymai → Sauga. " +
                        "Rinkitės bent 6 skaitmenų PIN kodą arba raidinį-skaitinį slaptažodį.")
                )
            )
        }
    }
}
