/*
 * Audits the apps the user installed, using raw package facts from PackageManager, and returns a
 * list of findings. run asks for every package with its permissions and keeps only those that are
 * neither system apps nor updated system apps, and are not this app. It counts how many of those
 * came from an installer outside trustedStores. It then uses grantedHighRisk to find packages
 * holding three or more high-risk permission labels and sorts them by that count. installSource
 * feeds both the count and each risky entry, while permLabel and storeName only turn names into
 * display text. The result always starts with one INFO finding, followed by either one PASS or one
 * WARN finding.
 */
package com.b3.integrity.checks.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t

/**
 * Inventory + risk audit of user-installed apps. We stay strictly
 * non-invasive (no code scanning) — raw package facts only:
 *  - how many non-system apps are installed
 *  - which FROM THE DECLARED (+granted) permission set hold several
 *    high-risk permissions (SMS/mic/camera/contacts/location/install/
 *    all-packages) — a heuristic, explicitly labelled as such
 *  - which were NOT installed from a known official store
 *    (sideloaded / third-party installer)
 */
class InstalledAppsAuditCheck : Check {
    override val id = "apps.inventory_audit"
    override val category = CheckCategory.APPS
    override val title get() = t("App permission audit", "Programų leidimų auditas")
    override val explanation get() = t(
        "We can't scan other apps' code (Android sandboxes them), but we can show which apps hold the most sensitive permissions and which came from outside a trusted store. Concentrations of SMS + microphone + location + install rights in a single app you don't fully trust is the pattern worth a second look.",
        "Negalime skenuoti kitų programų kodo („Android“ jas izoliuoja), bet galime parodyti, kurios programos turi jautriausius leidimus ir kurios atsirado ne iš patikimos parduotuvės. SMS + mikrofono + vietos + diegimo teisių sankaupa vienoje ne iki galo patikimoje programoje yra modelis, vertas antro žvilgsnio.",
    )

    // Permissions that together describe "this app can read your life",
    // or act on the system. NOT counting one or two of these — combos.
    private val highRiskPerms = setOf(
        "android.permission.READ_SMS",
        "android.permission.RECEIVE_SMS",
        "android.permission.SEND_SMS",
        "android.permission.READ_CALL_LOG",
        "android.permission.RECORD_AUDIO",
        "android.permission.CAMERA",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.READ_CONTACTS",
        "android.permission.SYSTEM_ALERT_WINDOW",
        "android.permission.REQUEST_INSTALL_PACKAGES",
        "android.permission.QUERY_ALL_PACKAGES",
    )

    /**
     * Installer package names are matched by exact string. A null installer is never in this set,
     * so an unknown installer counts as not trusted.
     */
    private val trustedStores = setOf(
        "com.android.vending",          // Google Play
        "org.fdroid.fdroid",            // F-Droid
        "app.grapheneos.apps",          // GrapheneOS Apps
        "com.aurora.store",             // Aurora Store
    )

    /**
     * Covers exactly the eleven names in highRiskPerms. Any other name gives null, which
     * grantedHighRisk treats as a skip, so a permission added to highRiskPerms without a matching
     * branch here is never reported.
     */
    private fun permLabel(perm: String): String? = when (perm) {
        "android.permission.READ_SMS" -> t("read SMS", "skaityti SMS")
        "android.permission.RECEIVE_SMS" -> t("receive SMS", "gauti SMS")
        "android.permission.SEND_SMS" -> t("send SMS", "siųsti SMS")
        "android.permission.READ_CALL_LOG" -> t("call log", "skambučių žurnalas")
        "android.permission.RECORD_AUDIO" -> t("microphone", "mikrofonas")
        "android.permission.CAMERA" -> t("camera", "kamera")
        "android.permission.ACCESS_FINE_LOCATION" -> t("precise location", "tiksli vieta")
        "android.permission.READ_CONTACTS" -> t("contacts", "kontaktai")
        "android.permission.SYSTEM_ALERT_WINDOW" -> t("draw over apps", "piešti virš programų")
        "android.permission.REQUEST_INSTALL_PACKAGES" -> t("install apps", "diegti programas")
        "android.permission.QUERY_ALL_PACKAGES" -> t("see all apps", "matyti visas programas")
        else -> null
    }

    override suspend fun run(context: Context): List<Finding> {
        val pm = context.packageManager
        // GET_PERMISSIONS fills requestedPermissions and requestedPermissionsFlags, which
        // grantedHighRisk reads. Packages without applicationInfo are dropped here, which is what
        // keeps the later !! on applicationInfo from throwing.
        val pkgs = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .filter { p ->
                val ai = p.applicationInfo ?: return@filter false
                (ai.flags and ApplicationInfo.FLAG_SYSTEM) == 0 &&
                    (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 &&
                    p.packageName != context.packageName
            }

        // installSource returns null on failure or when no installer is recorded, and null is not
        // in trustedStores, so those packages also add to notTrusted.
        val notTrusted = pkgs.count { p ->
            val src = installSource(pm, p.packageName)
            src !in trustedStores
        }

        // Apps holding an unusually high number of high-risk
        // permissions: only those requested AND either granted
        // (per `flags`) or in the always-flagged set are counted.
        data class Risky(val label: String, val pkg: String,
                         val perms: List<String>, val source: String?)
        val risky = pkgs.mapNotNull { p ->
            val perms = grantedHighRisk(p)
            /**
             * An app with camera, microphone and contacts (3 labels) is reported; one with only
             * two labels is not.
             */
            if (perms.size < 3) return@mapNotNull null
            val label = pm.getApplicationLabel(p.applicationInfo!!).toString()
            Risky(label, p.packageName, perms, installSource(pm, p.packageName))
        }.sortedByDescending { it.perms.size }

        val out = mutableListOf<Finding>()
        out += Finding(
            Severity.INFO,
            t("${pkgs.size} user-installed apps",
              "Naudotojo įdiegtų programų: ${pkgs.size}"),
            t("Not counting system apps. $notTrusted came from outside a recognised app store (sideloaded / unknown installer).",
              "Neskaičiuojant sisteminių programų. $notTrusted atsirado ne iš pripažintos parduotuvės (įdiegtos rankiniu būdu / nežinomas diegėjas).")
        )
        // PASS is added only when no package reached three labels; otherwise one WARN finding
        // covers all of them.
        if (risky.isEmpty()) {
            out += Finding(
                Severity.PASS,
                t("No apps with a heavy concentration of sensitive permissions",
                  "Nėra programų su didele jautrių leidimų sankaupa")
            )
        } else {
            // The body lists at most eight apps, but the title uses risky.size. With 12 risky
            // apps, the title says 12 while the body shows the top 8.
            val top = risky.take(8)
            // Each entry holds the app label, its comma-joined permission labels and an
            // install-source line, and entries are separated by a blank line.
            val body = top.joinToString("\n\n") { r ->
                val src = when {
                    // Testing null first lets the next branch pass r.source to storeName as a
                    // non-null String.
                    r.source == null -> t("installer: unknown", "diegėjas: nežinomas")
                    // An app the system package installer put in place is sideloaded, not from a store.
                    r.source in trustedStores -> t("from ", "iš ") + storeName(r.source)
                    else -> t("sideloaded (${r.source})", "įdiegta rankiniu būdu (${r.source})")
                }
                "• ${r.label}\n  ${r.perms.joinToString(", ")}\n  $src"
            }
            out += Finding(
                Severity.WARN,
                t("${risky.size} app(s) hold 3+ sensitive permissions",
                  "Programų su 3+ jautriais leidimais: ${risky.size}"),
                body,
                t("Review these in Settings → Apps. Revoke permissions an app doesn't need for its job, and be especially wary of sideloaded apps with SMS, microphone or install permissions.",
                  "Peržiūrėkite jas: Nustatymai → Programos. Atšaukite leidimus, kurių programai nereikia, ir ypač saugokitės rankiniu būdu įdiegtų programų su SMS, mikrofono ar diegimo leidimais."),
            )
        }
        return out
    }

    private fun grantedHighRisk(pkg: PackageInfo): List<String> {
        // A package that declares no permissions yields an empty list, which run treats as below
        // the threshold.
        val requested = pkg.requestedPermissions ?: return emptyList()
        // The flags array runs parallel to requested, so flags[i] describes requested[i]. When it
        // is null, only the always-flagged permissions can count.
        val flags = pkg.requestedPermissionsFlags
        val out = mutableListOf<String>()
        requested.forEachIndexed { i, perm ->
            if (perm in highRiskPerms) {
                // The list collects display labels rather than permission names, so run can show
                // them as they are.
                val label = permLabel(perm) ?: return@forEachIndexed
                // Treat "requested" + (granted OR it's in our strict
                // always-flag set) as the concerning posture.
                val granted = flags != null && (flags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                // QUERY_ALL_PACKAGES / REQUEST_INSTALL_PACKAGES /
                // SYSTEM_ALERT_WINDOW are flagged whenever declared.
                val alwaysGranted = perm.endsWith("QUERY_ALL_PACKAGES") ||
                    perm.endsWith("REQUEST_INSTALL_PACKAGES") ||
                    perm.endsWith("SYSTEM_ALERT_WINDOW")
                // For example, a sideloaded app that declares QUERY_ALL_PACKAGES and CAMERA, with
                // camera denied, yields only "see all apps".
                if (granted || alwaysGranted) out += label
            }
        }
        // distinct makes a permission declared twice in a manifest count once toward the threshold
        // of 3.
        return out.distinct()
    }

    /**
     * Any Throwable, such as a package removed after the list was read, yields null, which run
     * shows as an unknown installer.
     */
    @Suppress("DEPRECATION")
    private fun installSource(pm: PackageManager, pkg: String): String? = try {
        // From Android R (API 30) getInstallSourceInfo is used; older releases fall back to
        // getInstallerPackageName, which is why DEPRECATION is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(pkg).installingPackageName
        } else {
            pm.getInstallerPackageName(pkg)
        }
    } catch (e: Throwable) { null }

    /**
     * This is only called with sources already found in trustedStores, so each call hits one of
     * the four named branches.
     */
    private fun storeName(src: String): String = when (src) {
        "com.android.vending" -> "Google Play"
        "org.fdroid.fdroid" -> "F-Droid"
        "app.grapheneos.apps" -> "GrapheneOS Apps"
        "com.aurora.store" -> "Aurora Store"
        else -> t("system installer", "sistemos diegėjas")
    }
}
