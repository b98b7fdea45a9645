/*
 * Shows action buttons for the apps in a finding and the numbered response steps for a guide. It
 * also wraps the PackageManager, DevicePolicyManager and activity-launch calls that these need.
 * AppActions keeps only installed packages, draws one row of buttons per app, and holds one
 * nullable package name as state. Setting that name opens a confirmation dialog, and confirming it
 * clears the name before starting the system uninstall intent. Every launch goes through open,
 * which falls back to the security settings screen if the first start fails.
 */
package com.b3.integrity.ui

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Guide
import com.b3.integrity.core.ResponseGuide
import com.b3.integrity.core.t

/**
 * Lets the user act on the apps named by a finding: open the system details page, open the device
 * admin settings when the app is an active device admin, or (after a warning) start the OS uninstall flow.
 *
 * Removal only goes through the system uninstall screen; the warning shown first depends on the
 * finding's guide.
 */
@Composable
fun AppActions(finding: Finding) {
    val ctx = LocalContext.current
    // Keyed on finding.apps, so the install check reruns only when that list changes. distinct
    // gives each app a single row: ["a","a","b"] with b not installed yields ["a"].
    val apps = remember(finding.apps) {
        finding.apps.distinct().filter { pkg ->
            // Only offer actions for apps that are actually installed (hides stale/unknown entries).
            runCatching { ctx.packageManager.getApplicationInfo(pkg, 0); true }.getOrDefault(false)
        }
    }
    // Package waiting for uninstall confirmation; null means no dialog is shown, and only one can
    // be pending at a time.
    var confirmUninstall by remember { mutableStateOf<String?>(null) }

    for (pkg in apps) {
        Spacer(Modifier.padding(3.dp))
        Text(appLabel(ctx, pkg), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Only records the choice; the uninstall intent is sent from the dialog's confirm
            // button.
            OutlinedButton(onClick = { confirmUninstall = pkg }) { Text(t("Remove app", "Pašalinti programą")) }
            // Asked again on every recomposition, so the button reflects the current admin state.
            if (isDeviceAdmin(ctx, pkg)) {
                TextButton(onClick = { open(ctx, adminSettings()) }) { Text(t("Revoke admin", "Atšaukti administratorių")) }
            }
            TextButton(onClick = {
                open(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg")))
            }) { Text(t("View", "Žiūrėti")) }
        }
    }

    // The warning text depends on the guide: TARGETED gets the evidence warning, and any other
    // guide gets the warning that the installer will notice. Confirming clears the state first, so
    // the dialog closes whether or not the launch succeeds.
    confirmUninstall?.let { pkg ->
        AlertDialog(
            onDismissRequest = { confirmUninstall = null },
            title = { Text(t("Remove ${appLabel(ctx, pkg)}?", "Pašalinti „${appLabel(ctx, pkg)}“?")) },
            text = {
                Text(if (finding.guide == Guide.TARGETED)
                    t("Removing it destroys evidence an expert may need. Share the report and get advice first unless you have already done so.",
                        "Pašalinus sunaikinami įrodymai, kurių gali prireikti ekspertui. Jei dar to nepadarėte, pirmiausia pasidalykite ataskaita ir pasitarkite.")
                else
                    t("Whoever installed this will notice that it stopped. If that person could be a danger to you, do not remove it until you have a safety plan. Share the report first to keep the evidence.",
                        "Tas, kas tai įdiegė, pastebės, kad programa nustojo veikti. Jei tas asmuo gali kelti jums pavojų, nešalinkite jos, kol neturite saugumo plano. Pirmiausia pasidalykite ataskaita, kad išliktų įrodymai."))
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmUninstall = null
                    open(ctx, Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")))
                }) { Text(t("Remove", "Pašalinti")) }
            },
            dismissButton = { TextButton(onClick = { confirmUninstall = null }) { Text(t("Cancel", "Atšaukti")) } },
        )
    }
}

/**
 * Shows the response guide's title followed by its steps for the given guide.
 */
@Composable
fun GuideBlock(guide: Guide) {
    Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(ResponseGuide.title(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        // Display numbering is one-based: index 0 prints as "1. step".
        ResponseGuide.steps(guide).forEachIndexed { i, step -> Text("${i + 1}. $step", style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Falls back to the raw package name if the lookup throws, for example when the app was removed
 * after filtering.
 */
private fun appLabel(ctx: Context, pkg: String): String = runCatching {
    val pm = ctx.packageManager
    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
}.getOrDefault(pkg)

private fun isDeviceAdmin(ctx: Context, pkg: String): Boolean {
    val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    // activeAdmins can be null when no admin is active; the == true comparison turns that into
    // false.
    return dpm.activeAdmins?.any { it.packageName == pkg } == true
}

/**
 * Explicit Settings component; if the device has no such activity, the start throws and open falls
 * back.
 */
private fun adminSettings(): Intent =
    Intent().setComponent(ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings"))

private fun open(ctx: Context, intent: Intent) {
    // FLAG_ACTIVITY_NEW_TASK lets the start work even when ctx is not an Activity. The fallback is
    // wrapped too, so if both starts fail the tap does nothing.
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { runCatching { ctx.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
}
