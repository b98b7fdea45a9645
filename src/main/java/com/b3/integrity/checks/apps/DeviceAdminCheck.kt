/*
 * Asks DevicePolicyManager for the active device administrators and returns one finding: PASS when
 * there are none, otherwise WARN listing each admin's app. Each admin component is mapped to its
 * package, given a label through the package manager and deduplicated, so the count reflects apps
 * rather than admin components.
 */
package com.b3.integrity.checks.apps

import android.app.admin.DevicePolicyManager
import android.content.Context
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t

/**
 * Device-administrator apps can lock the phone, wipe data, and are notoriously hard for
 * the user to remove.
 */
class DeviceAdminCheck : Check {
    override val id = "apps.device_admin"
    override val title get() = t("Device administrator apps", "Įrenginio administratoriaus programos")
    override val category = CheckCategory.APPS
    override val explanation get() = t(
        "A device administrator can enforce lock policies, remotely lock or wipe the phone, and " +
            "can't be uninstalled until its admin rights are revoked. Malware abuses this to make itself hard to remove.",
        "Įrenginio administratorius gali taikyti užrakto politiką, nuotoliniu būdu užrakinti ar ištrinti " +
            "telefoną ir negali būti pašalintas, kol neatšaukiamos jo teisės. Kenkėjiškos programos tuo " +
            "naudojasi, kad būtų sunkiai pašalinamos."
    )

    override suspend fun run(context: Context): List<Finding> {
        // The cast throws if the service lookup returns a different type.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // activeAdmins returns null when no admin is active, so orEmpty() routes that case into
        // the PASS branch below.
        val admins = dpm.activeAdmins.orEmpty()
        if (admins.isEmpty()) {
            return listOf(Finding(Severity.PASS,
                t("No device administrator apps", "Įrenginio administratoriaus programų nėra"),
                t("Nothing currently holds device-admin privileges.", "Šiuo metu niekas neturi įrenginio administratoriaus teisių.")))
        }
        val pm = context.packageManager
        // Two admin receivers in the same package produce identical lines, and distinct()
        // collapses them into one.
        val labels = admins.map { cn ->
            val pkg = cn.packageName
            // If the lookup fails, the name falls back to the package, so the line still uses the
            // "name  (pkg)" form, for example "com.x  (com.x)". The accessibility check instead
            // shows the bare package.
            val name = runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg)
            "$name  ($pkg)"
        }.distinct()
        // The finding's body is only the bullet list, with no lead-in line.
        return listOf(
            Finding(
                Severity.WARN,
                t("${labels.size} device administrator app(s)", "Įrenginio administratoriaus programų: ${labels.size}"),
                labels.joinToString("\n") { "• $it" },
                t("Confirm you trust each. Revoke unknown ones in Settings → Security → Device admin apps. " +
                    "An admin app you don't recognise is a serious red flag.",
                    "Įsitikinkite, kad kiekviena patikima. Nežinomoms atšaukite teises: Nustatymai → " +
                    "Sauga → Įrenginio administratoriaus programos. Nepažįstama administratoriaus " +
                    "programa yra rimtas pavojaus ženklas.")
            )
        )
    }
}
