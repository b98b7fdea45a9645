/*
 * Scores every non-system app other than this one on spyware-like traits and reports the result as
 * one finding. run first reads the accessibility services, notification listeners and device
 * admins, then adds points to each installed package per trait, using grantedSensitive for
 * permissions and installSource for the installer. Apps that reach THRESHOLD become Suspect
 * records, sorted highest score first. If there are none, a PASS finding gives the number of apps
 * scored. Otherwise a FAIL or WARN finding lists up to eight apps, and it is FAIL only when an app
 * is marked covert.
 */
package com.b3.integrity.checks.threats

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Guide
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t

/**
 * Looks for the *behaviour* of spyware independently of any list: apps that
 * combine the techniques spyware needs — reading every notification, reading
 * the whole screen, hiding from the launcher, resisting uninstall, being
 * allowed to run in the background, holding sensitive permissions, and
 * arriving from outside an app store. Each is weak alone; several together
 * is the tell.
 *
 * Legitimate apps (password managers, automation) may use some of these, so
 * the report hands the user the packages and the question.
 */
class SpywareBehaviourCheck : Check {

    override val id = "threats.behaviour"
    override val title get() = t("Apps that behave like spyware", "Programos, kurios elgiasi kaip šnipinėjimo")
    override val category = CheckCategory.THREATS
    override val explanation get() = t(
        "New or custom spyware is not on any list, but it has to use the same tricks: hide its icon, read your screen and notifications, block its own removal, keep running in the background, and arrive from outside an app store. Each app is scored on those techniques; apps that combine several are shown here.",
        "Naujų ar pagal užsakymą sukurtų šnipinėjimo programų nėra jokiame sąraše, tačiau jos naudoja tas pačias gudrybes: slepia piktogramą, skaito ekraną ir pranešimus, blokuoja savo pašalinimą, nuolat veikia fone ir atkeliauja ne iš programų parduotuvės. Kiekviena programa įvertinama pagal šias technikas; čia rodomos tos, kurios derina kelias iš jų.",
    )

    /**
     * One reported app: its display label, package name, total points, and the trait descriptions
     * in the order they were scored.
     */
    private data class Suspect(
        val label: String,
        val pkg: String,
        val score: Int,
        val traits: List<String>,
        val covert: Boolean, // hides its icon AND reads the screen/notifications or is a device admin
    )

    /**
     * Always returns exactly one finding; the settings and admin sets are built before the package
     * loop so each app is only looked up in them.
     */
    override suspend fun run(context: Context): List<Finding> {
        val pm = context.packageManager
        val pwr = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        // Components that listen to the screen / notifications and who
        // administers the device — collected once, reused per app.
        val accessibility = componentPackages(context, "enabled_accessibility_services")
        // Both sets hold package names only, so any enabled component of an app counts for the
        // whole app.
        val notifListeners = componentPackages(context, "enabled_notification_listeners")
        // activeAdmins can be null when no admin is active; orEmpty turns that into an empty set.
        val deviceAdmins = dpm.activeAdmins.orEmpty().map { it.packageName }.toSet()

        // Keeps apps whose FLAG_SYSTEM bit is clear; a package with no applicationInfo gives null,
        // which is not 0, so it is dropped. GET_PERMISSIONS fills the arrays grantedSensitive
        // reads.
        val apps = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .filter { it.applicationInfo?.flags?.and(ApplicationInfo.FLAG_SYSTEM) == 0 }
            .filterNot { it.packageName == context.packageName }

        val suspects = apps.mapNotNull { pkg ->
            val traits = mutableListOf<String>()
            var score = 0

            val reads = accessibility.contains(pkg.packageName)
            if (reads) { score += 3; traits += t("reads the screen (Accessibility)", "skaito ekraną (pritaikymas neįgaliesiems)") }

            val notifs = notifListeners.contains(pkg.packageName)
            if (notifs) { score += 2; traits += t("reads all notifications", "skaito visus pranešimus") }

            val admin = deviceAdmins.contains(pkg.packageName)
            if (admin) { score += 2; traits += t("device administrator (resists removal)", "įrenginio administratorius (priešinasi pašalinimui)") }

            val perms = grantedSensitive(pkg)
            // Three or more granted sensitive permissions add a flat 2 points; fewer add nothing.
            if (perms >= 3) { score += 2; traits += t("$perms sensitive permissions granted", "suteikta jautrių leidimų: $perms") }

            // A missing launch intent means no launcher entry. This runs after the screen,
            // notification, admin and permission traits, so it scores only when one of those
            // already scored; install source and background use come later and cannot make it
            // count.
            val hidden = pm.getLaunchIntentForPackage(pkg.packageName) == null
            if (hidden && score > 0) { score += 2; traits += t("no icon in the app list", "nėra piktogramos programų sąraše") }

            val source = installSource(pm, pkg.packageName)
            // A null installer, from an unknown source or a failed lookup, counts the same as an
            // installer not in trustedStores.
            if (source == null || source !in trustedStores) {
                score += 1; traits += t("installed outside an app store", "įdiegta ne iš programų parduotuvės")
            }

            // If the query throws, the app is treated as restricted and gets no point here.
            val unrestricted = runCatching { pwr.isIgnoringBatteryOptimizations(pkg.packageName) }.getOrDefault(false)
            if (unrestricted) { score += 1; traits += t("allowed to run in the background without limits", "leidžiama neribotai veikti fone") }

            // Example: an accessibility service (3) with no launcher icon (2) reaches 5 and is
            // covert; a notification listener (2) installed outside a store (1) and unrestricted
            // in the background (1) reaches only 4 and is skipped.
            if (score >= THRESHOLD) {
                // Falls back to the package name if the label lookup throws.
                val label = runCatching { pm.getApplicationLabel(pkg.applicationInfo!!).toString() }
                    .getOrDefault(pkg.packageName)
                Suspect(label, pkg.packageName, score, traits, hidden && (reads || notifs || admin))
            } else null
        }.sortedByDescending { it.score }

        if (suspects.isEmpty()) {
            return listOf(Finding(
                Severity.PASS,
                t("No app combines the techniques spyware relies on", "Nė viena programa nederina technikų, kuriomis remiasi šnipinėjimo programos"),
                t(
                    "Scored ${apps.size} user-installed apps on hidden icon, screen and notification reading, removal resistance, background privileges, sensitive permissions and install source.",
                    "Įvertinta naudotojo įdiegtų programų: ${apps.size} — pagal paslėptą piktogramą, ekrano ir pranešimų skaitymą, priešinimąsi pašalinimui, veikimo fone teises, jautrius leidimus ir diegimo šaltinį.",
                ),
            ))
        }

        // A single covert suspect raises the whole finding to FAIL, even if it is not the highest
        // scorer.
        val covertHit = suspects.any { it.covert }
        return listOf(Finding(
            if (covertHit) Severity.FAIL else Severity.WARN,
            if (covertHit) t("A hidden app is watching this phone", "Šį telefoną stebi paslėpta programa")
            else t("${suspects.size} app(s) combine spyware-like techniques", "Programų, derinančių šnipinėjimui būdingas technikas: ${suspects.size}"),
            suspects.take(8).joinToString("\n\n") { s ->
                "• ${s.label}  (${s.pkg})\n" + s.traits.joinToString("\n") { "  – $it" }
            },
            recommendation = t(
                "Legitimate apps can look like this too (password managers, parental controls you set up yourself, automation tools). For each one ask: did I install this, and does it need these powers? If not, do not just delete it — if someone else put it there they will notice. Share this report with a digital-security helpline from another device first.",
                "Taip gali atrodyti ir teisėtos programos (slaptažodžių tvarkyklės, jūsų pačių nustatyta tėvų kontrolė, automatizavimo įrankiai). Dėl kiekvienos paklauskite: ar aš ją įdiegiau ir ar jai reikia šių galių? Jei ne, neskubėkite jos trinti — jei ją įdiegė kas nors kitas, jis tai pastebės. Pirmiausia iš kito įrenginio pasidalykite šia ataskaita su skaitmeninio saugumo pagalbos linija.",
            ),
            apps = suspects.take(8).map { it.pkg },
            guide = Guide.STALKERWARE,
        ))
    }

    /**
     * Splits a colon-separated secure setting of component names and keeps the part before '/' as
     * the package. Example: "a.b/.Svc:c.d/c.d.X" gives {a.b, c.d}; a missing setting gives an
     * empty set.
     */
    private fun componentPackages(context: Context, key: String): Set<String> {
        val raw = Settings.Secure.getString(context.contentResolver, key).orEmpty()
        return raw.split(':').filter { it.isNotBlank() }.map { it.substringBefore('/') }.toSet()
    }

    /**
     * Counts requested permissions that are in sensitivePerms and also granted, checking the flag
     * at the same index; if either array is missing the count is 0.
     */
    private fun grantedSensitive(pkg: PackageInfo): Int {
        val perms = pkg.requestedPermissions ?: return 0
        val flags = pkg.requestedPermissionsFlags ?: return 0
        return perms.indices.count { i ->
            perms[i] in sensitivePerms && (flags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
        }
    }

    /**
     * Uses getInstallSourceInfo from Android 11 on and the older installer query before that; any
     * exception, such as for an unknown package, becomes null.
     */
    private fun installSource(pm: PackageManager, pkg: String): String? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(pkg).installingPackageName
        } else {
            @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
        }
    }.getOrNull()

    /**
     * Only these eight permissions count toward the sensitive-permission trait.
     */
    private val sensitivePerms = setOf(
        Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.READ_CONTACTS,
    )

    /**
     * Installer package names treated as app stores; any other installer adds the outside-a-store
     * point.
     */
    private val trustedStores = setOf(
        "com.android.vending",        // Google Play
        "org.fdroid.fdroid",          // F-Droid
        "app.grapheneos.apps",        // GrapheneOS store
        "com.aurora.store",           // Aurora Store
    )

    private companion object {
        /** An app needs this many points to be reported at all. */
        const val THRESHOLD = 5
    }
}
