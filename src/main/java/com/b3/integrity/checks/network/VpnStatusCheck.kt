/*
 * Judges whether a VPN is really carrying traffic by comparing two independent signals. One is
 * whether the system's active network carries the VPN transport; the other is whether any
 * tunnel-like network interface is up. Both are computed on every call and combined into exactly
 * one finding. Agreement on true passes, agreement on false warns that no VPN is present, and any
 * disagreement warns that the state is inconsistent, showing both flags.
 */
package com.b3.integrity.checks.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t
import java.net.NetworkInterface

class VpnStatusCheck : Check {
    override val id = "network.vpn_status"
    override val category = CheckCategory.NETWORK
    override val title get() = t("VPN tunnel", "VPN tunelis")
    override val explanation get() = t(
        "If you rely on a VPN (Mullvad, ProtonVPN, etc.) for privacy, traffic should actually be flowing through it. This checks whether the operating system reports an active VPN and whether a tunnel interface is really up.",
        "Jei privatumui naudojate VPN (Mullvad, ProtonVPN ir pan.), srautas turėtų iš tikrųjų juo tekėti. Ši patikra tikrina, ar operacinė sistema praneša apie aktyvų VPN ir ar tunelio sąsaja tikrai veikia."
    )

    override suspend fun run(context: Context): List<Finding> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork
        // No active network or no capabilities leaves caps null. The == true comparison then turns
        // that into false instead of failing.
        val caps = active?.let { cm.getNetworkCapabilities(it) }
        val vpnTransport = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

        // Look for an interface named tun*, ppp* or wg* that is up; any failure counts as none
        val tunnelUp = runCatching {
            NetworkInterface.getNetworkInterfaces().toList().any {
                // Matching is by name prefix alone, so "tun0", "ppp0" and "wg0" count, as does any
                // other name starting with those letters. An interface that is down never counts.
                it.isUp && (it.name.startsWith("tun") || it.name.startsWith("ppp") || it.name.startsWith("wg"))
            }
        }.getOrDefault(false)

        // The branches cover all four combinations of the two flags, and the last one catches both
        // mixed cases. Example: the system reports a VPN transport but no matching interface is
        // up, so the inconsistent WARN shows "true" and "false".
        return when {
            vpnTransport && tunnelUp -> listOf(Finding(
                Severity.PASS,
                t("VPN is active", "VPN aktyvus"),
                t("The system reports an active VPN transport and a tunnel interface is up.",
                    "Sistema praneša apie aktyvų VPN ir veikiančią tunelio sąsają.")
            ))
            !vpnTransport && !tunnelUp -> listOf(Finding(
                Severity.WARN,
                t("No VPN detected", "VPN neaptiktas"),
                t("Traffic is going out over your normal connection, unprotected by a VPN tunnel.",
                    "Srautas keliauja įprastu ryšiu, neapsaugotas VPN tuneliu."),
                t("If you intend to use a VPN, connect it. Also enable its kill-switch / 'always-on VPN' + 'block connections without VPN' in Android Settings → Network → VPN.",
                    "Jei ketinate naudoti VPN, prijunkite jį. Taip pat įjunkite jo apsaugą („nuolatinis VPN“ + „blokuoti ryšius be VPN“): Nustatymai → Tinklas → VPN.")
            ))
            else -> listOf(Finding(
                Severity.WARN,
                t("VPN state is inconsistent", "VPN būsena nenuosekli"),
                t("System VPN flag: $vpnTransport, tunnel interface up: $tunnelUp.",
                    "Sistemos VPN žymė: $vpnTransport, tunelio sąsaja veikia: $tunnelUp."),
                t("Re-connect your VPN and re-run. A half-up tunnel can leak traffic outside the VPN.",
                    "Iš naujo prijunkite VPN ir pakartokite patikrą. Ne iki galo veikiantis tunelis gali praleisti srautą pro VPN.")
            ))
        }
    }
}
