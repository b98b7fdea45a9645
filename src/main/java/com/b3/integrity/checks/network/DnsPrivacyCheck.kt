/*
 * Reports how DNS lookups are protected, using the Private DNS mode stored in global settings, and
 * lists the resolvers the active network uses. run first maps the stored mode to one PASS, INFO or
 * WARN finding. It then adds an INFO finding listing resolver addresses, but only when at least
 * one is known. The result therefore holds one or two findings, and settings and connectivity are
 * read afresh on each call.
 */
package com.b3.integrity.checks.network

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t

class DnsPrivacyCheck : Check {
    override val id = "network.dns_privacy"
    override val category = CheckCategory.NETWORK
    override val title get() = t("DNS privacy", "DNS privatumas")
    override val explanation get() = t(
        "Every website you visit starts with a DNS lookup. Unencrypted (plain) DNS is visible to your ISP, mobile carrier or anyone on the same Wi-Fi, and can be used to censor or redirect you. Private DNS (DNS-over-TLS) encrypts it.",
        "Kiekvienas apsilankymas svetainėje prasideda nuo DNS užklausos. Nešifruotas DNS matomas jūsų interneto ar mobiliojo ryšio operatoriui bei bet kam tame pačiame „Wi-Fi“ tinkle ir gali būti naudojamas cenzūrai ar peradresavimui. Privatus DNS (DNS-over-TLS) jį užšifruoja."
    )

    override suspend fun run(context: Context): List<Finding> {
        val results = mutableListOf<Finding>()

        // An unset mode is the platform default: automatic from Android 9, when Private DNS came;
        // before it, "off", which falls through to the WARN branch.
        val mode = Settings.Global.getString(context.contentResolver, "private_dns_mode")
            ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) "opportunistic" else "off"
        // The specifier is read whatever the mode is, but it is shown only in the "hostname"
        // branch; there, a null value falls back to generic wording.
        val host = Settings.Global.getString(context.contentResolver, "private_dns_specifier")
        // Matching is exact on the stored string. "hostname" passes, while "on" and
        // "opportunistic" give INFO. "off", the pre-Android-9 default, or any unrecognised value
        // falls to the WARN branch.
        results += when (mode) {
            "hostname" -> Finding(
                Severity.PASS,
                t("Private DNS is on", "Privatus DNS įjungtas"),
                t("Encrypted DNS-over-TLS to: ", "Šifruotas DNS-over-TLS į: ") + (host ?: t("configured host", "sukonfigūruotą serverį"))
            )
            "on", "opportunistic" -> Finding(
                Severity.INFO,
                t("Private DNS set to automatic", "Privatus DNS nustatytas į automatinį"),
                t("Encrypted only when the current network's resolver supports it.",
                    "Šifruojama tik kai dabartinio tinklo serveris tai palaiko."),
                t("For guaranteed encryption, set a specific provider in Settings → Network → Private DNS (e.g. dns.mullvad.net or dns.quad9.net).",
                    "Garantuotam šifravimui nurodykite konkretų tiekėją: Nustatymai → Tinklas → Privatus DNS (pvz., dns.mullvad.net arba dns.quad9.net).")
            )
            else -> Finding(
                Severity.WARN,
                t("Private DNS is off", "Privatus DNS išjungtas"),
                t("DNS lookups may be sent unencrypted.", "DNS užklausos gali būti siunčiamos nešifruotos."),
                t("Turn on Private DNS in Settings → Network & internet → Private DNS and enter a trusted provider hostname.",
                    "Įjunkite privatų DNS: Nustatymai → Tinklas ir internetas → Privatus DNS ir įveskite patikimo tiekėjo serverio adresą.")
            )
        }

        // Which resolver is actually in use right now?
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, or no link properties for it, props is null, servers ends up
        // empty and the resolver finding is skipped.
        val props = cm.activeNetwork?.let { cm.getLinkProperties(it) }
        // Addresses whose hostAddress is null are dropped. Two usable resolvers give the title "2
        // active DNS resolver(s)" and a detail of two bullet lines.
        val servers = props?.dnsServers?.mapNotNull { it.hostAddress } ?: emptyList()
        if (servers.isNotEmpty()) {
            results += Finding(
                Severity.INFO,
                t("${servers.size} active DNS resolver(s)", "Aktyvių DNS serverių: ${servers.size}"),
                servers.joinToString("\n") { "• $it" }
            )
        }
        return results
    }
}
