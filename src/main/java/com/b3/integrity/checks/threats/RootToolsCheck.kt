/*
 * Detects signs of rooting and hooking tools and reports them as a single Finding. run checks
 * three independent signals: the installed packages from ToolSignatures.packages via the
 * PackageManager, the paths from ToolSignatures.files via File.exists, and whether Build.TAGS
 * contains "test-keys". With no hits it returns one PASS finding that gives the probe counts.
 * Otherwise it returns one WARN or FAIL finding with a bulleted list of every hit. No state is
 * kept, so each call checks the device again.
 */
package com.b3.integrity.checks.threats

import android.content.Context
import android.os.Build
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Guide
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t
import java.io.File

class RootToolsCheck : Check {

    override val id = "threats.root_tools"
    override val category = CheckCategory.THREATS

    /**
     * Declared with a getter, so the text is built again on each read instead of once when the
     * object is created.
     */
    override val title get() = t("Rooting & hooking tools", "Root ir įsiterpimo įrankiai")

    override val explanation get() = t(
        "To read other apps' messages, spyware has to break out of Android's sandbox, and " +
            "for that it uses the same toolkits as hobbyists: root managers (Magisk, KernelSU, " +
            "SuperSU), hooking frameworks (Xposed, LSPosed) and instrumentation tools (Frida). We " +
            "look for their apps and files. The deep scan looks further, at running processes and " +
            "system properties.",
        "Kad galėtų skaityti kitų programų žinutes, šnipinėjimo programa turi ištrūkti iš " +
        "„Android“ smėliadėžės, o tam ji naudoja tuos pačius įrankius kaip ir entuziastai: " +
        "root tvarkykles („Magisk“, „KernelSU“, „SuperSU“), įsiterpimo karkasus („Xposed“, " +
        "„LSPosed“) ir instrumentavimo įrankius („Frida“). Ieškome jų programų ir failų. Gili " +
        "patikra žiūri toliau — į veikiančius procesus ir sistemos savybes.",
    )

    /**
     * Always returns a list with exactly one Finding.
     */
    override suspend fun run(context: Context): List<Finding> {
        val pm = context.packageManager

        // getPackageInfo throws when the package is not installed, so only a successful call
        // counts as found. Filtering the map keeps each package name paired with its display name.
        val foundPkgs = ToolSignatures.packages.filter { (pkg, _) ->
            runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess
        }
        // An exception from the filesystem check, such as a SecurityException, counts as absent
        // rather than stopping the scan.
        val foundFiles = ToolSignatures.files.filter { path ->
            runCatching { File(path).exists() }.getOrDefault(false)
        }
        // A null TAGS value gives false here, so it is not treated as a test-keys build.
        val testKeys = Build.TAGS?.contains("test-keys") == true

        // PASS requires all three signals to be empty. For example, a single matched package with
        // no files gives WARN below.
        if (foundPkgs.isEmpty() && foundFiles.isEmpty() && !testKeys) {
            return listOf(
                Finding(
                    Severity.PASS,
                    t("No rooting or hooking tools found", "Root ar įsiterpimo įrankių nerasta"),
                    t(
                        "Checked ${ToolSignatures.packages.size} known tool apps and " +
                            "${ToolSignatures.files.size} file locations. A well-hidden root " +
                            "is not visible from inside the sandbox — the deep scan checks more.",
                        "Patikrinta žinomų įrankių programų: ${ToolSignatures.packages.size}, " +
                        "failų vietų: ${ToolSignatures.files.size}. Gerai paslėptas root iš " +
                        "smėliadėžės nematomas — gili patikra tikrina daugiau.",
                    ),
                ),
            )
        }

        // Bullets are listed in a fixed order: packages first, then file paths, then the test-keys
        // line. Each package line shows its display name with the package name in parentheses.
        val lines = mutableListOf<String>()
        foundPkgs.forEach { (pkg, name) -> lines += "• $name  ($pkg)" }
        foundFiles.forEach { lines += "• $it" }
        if (testKeys) {
            lines += t(
                "• system is signed with test keys",
                "• sistema pasirašyta bandomaisiais raktais",
            )
        }

        // A found file path alone makes this FAIL; installed tool apps or test keys without any
        // file give only WARN. Apps lists only package names, so a finding from files or test
        // keys alone carries no apps.
        return listOf(
            Finding(
                status = if (foundFiles.isNotEmpty()) Severity.FAIL else Severity.WARN,
                summary = t(
                    "This phone has tools that remove Android's protections",
                    "Šiame telefone yra įrankių, pašalinančių „Android“ apsaugas",
                ),
                detail = lines.joinToString("\n"),
                recommendation = t(
                    "If you rooted this phone yourself, you know why these are here — but any app " +
                        "granted root can read everything, so it is not a safe phone for sensitive " +
                        "work. If you did not, treat the phone as compromised: stop using it for " +
                        "anything sensitive and get it checked.",
                    "Jei patys įgijote root teises, žinote, kodėl jie čia — tačiau bet kuri " +
                    "programa, gavusi root, gali skaityti viską, todėl jautriam darbui toks " +
                    "telefonas nesaugus. Jei to nedarėte, laikykite telefoną pažeistu: " +
                    "nebenaudokite jo jautriems reikalams ir atiduokite patikrinti.",
                ),
                apps = foundPkgs.keys.toList(),
                guide = Guide.ROOT_TOOLS,
            ),
        )
    }
}
