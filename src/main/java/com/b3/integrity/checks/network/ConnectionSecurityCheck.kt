/*
 * Reports on the network the device is using right now. run asks the connectivity service for the
 * active network, reads its capabilities, derives a transport label, then picks a single verdict:
 * captive-portal warning, validated pass, or not-validated warning. If there is no active network,
 * or its capabilities can't be read, run returns early with one WARN or INFO finding instead. No
 * state is kept between calls; each run queries the system afresh.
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

class ConnectionSecurityCheck : Check {
    override val id = "network.connection_security"
    override val category = CheckCategory.NETWORK
    /**
     * title and explanation are getters, so their text is built on every access rather than stored
     * once.
     */
    override val title get() = t("Active connection integrity", "Aktyvaus ryšio vientisumas")
    override val explanation get() = t(
        "A quick health check of the network you're on right now: whether Android has verified real internet access, whether you're behind a captive portal (a login page that can intercept traffic), and what kind of transport you're using.",
        "Greita tinklo, prie kurio esate prisijungę, patikra: ar „Android“ patvirtino tikrą interneto prieigą, ar esate už uždaro portalo (prisijungimo puslapio, galinčio perimti srautą) ir kokį ryšio tipą naudojate."
    )

    override suspend fun run(context: Context): List<Finding> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network means nothing is connected, so the capabilities lookup is skipped
        // and a lone WARN is returned.
        val network = cm.activeNetwork
            ?: return listOf(Finding(Severity.WARN, t("No active network", "Nėra aktyvaus tinklo"),
                t("The device isn't connected.", "Įrenginys neprijungtas.")))
        // getNetworkCapabilities returns null when the system no longer knows the network; this
        // path yields a lone INFO finding with only a title.
        val caps = cm.getNetworkCapabilities(network)
            ?: return listOf(Finding(Severity.INFO, t("Could not read network capabilities", "Nepavyko nuskaityti tinklo savybių")))

        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val captivePortal = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        // Branches are tried in order and the first match wins. A network that reports both Wi-Fi
        // and VPN transports is labelled "Wi-Fi", and "VPN" is chosen only when none of the three
        // earlier transports is present.
        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> t("Mobile data", "Mobilusis ryšys")
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> t("Other", "Kita")
        }

        val results = mutableListOf<Finding>()
        // Exactly one branch runs, and the portal case is tested first. A network flagged as both
        // captive portal and validated still gets the portal WARN, never the PASS.
        when {
            captivePortal -> results += Finding(
                Severity.WARN,
                t("Behind a captive portal", "Už uždaro portalo"),
                t("You're on a network with a sign-in/landing page ($transport). These can inspect or redirect unencrypted traffic.",
                    "Esate tinkle su prisijungimo puslapiu ($transport). Tokie tinklai gali tikrinti ar peradresuoti nešifruotą srautą."),
                t("Avoid sensitive activity until past the portal, and keep your VPN + Private DNS on.",
                    "Venkite jautrios veiklos, kol nepraėjote portalo, ir laikykite įjungtą VPN bei privatų DNS.")
            )
            // Reached only without a portal flag. The label is interpolated into the message, e.g.
            // "Real internet access over Ethernet."
            validated -> results += Finding(
                Severity.PASS,
                t("Connection is validated", "Ryšys patvirtintas"),
                t("Real internet access over $transport.", "Tikra interneto prieiga per $transport.")
            )
            else -> results += Finding(
                Severity.WARN,
                t("Connection not validated", "Ryšys nepatvirtintas"),
                t("Android hasn't confirmed working internet on this $transport network.",
                    "„Android“ nepatvirtino veikiančio interneto šiame $transport tinkle."),
                t("If pages fail to load, this network may be filtering or intercepting traffic.",
                    "Jei puslapiai nesikrauna, šis tinklas gali filtruoti ar perimti srautą.")
            )
        }
        return results
    }
}
