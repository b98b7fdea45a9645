/*
 * Looks up the device's public address and the network that owns it through an HTTPS JSON service,
 * and turns the reply into one finding. The call goes through OkHttp's blocking execute on the
 * calling thread. A network error, or a body that isn't a JSON object, throws out of run rather
 * than producing a finding. A non-success status gives an INFO finding; otherwise the parsed
 * fields build one detail text used by both outcomes: PASS when the reply flags a tunnel exit,
 * INFO otherwise.
 */
package com.b3.integrity.checks.network

import android.content.Context
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Http
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t
import okhttp3.Request
import org.json.JSONObject

class PublicIpCheck : Check {
    override val id = "network.public_ip"
    override val category = CheckCategory.NETWORK
    override val title get() = t("Public IP & exit location", "Viešasis IP ir išėjimo vieta")
    override val explanation get() = t(
        "This is the address and network the internet sees you coming from. If you use a VPN, the organisation here should be your VPN provider — not your home ISP or mobile carrier. A carrier/ISP name while the VPN is 'connected' means a leak.",
        "Tai adresas ir tinklas, iš kurio jus mato internetas. Jei naudojate VPN, čia turėtų būti jūsų VPN tiekėjas, o ne namų interneto ar mobiliojo ryšio operatorius. Operatoriaus pavadinimas, kai VPN „prijungtas“, reiškia nutekėjimą."
    )

    override suspend fun run(context: Context): List<Finding> {
        val request = Request.Builder()
            .url("https://am.i.mullvad.net/json")
            .header("Accept", "application/json")
            .build()

        // use closes the response on every path, including the returns made from inside the block.
        Http.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Any status outside 200–299 ends the check here; for example, a 503 reply
                // produces "returned HTTP 503".
                return listOf(Finding(
                    Severity.INFO,
                    t("Could not determine public IP", "Nepavyko nustatyti viešojo IP"),
                    t("The lookup service returned HTTP ${response.code}.", "Paieškos paslauga grąžino HTTP ${response.code}."),
                    t("Check your connection and re-run.", "Patikrinkite ryšį ir pakartokite.")
                ))
            }
            // A null body is turned into empty text before parsing.
            val json = JSONObject(response.body?.string().orEmpty())
            // Missing fields fall back to defaults: ip shows "unknown", a blank organization gets
            // fallback wording, and the exit flag below defaults to false. An incomplete reply
            // therefore lands in the INFO branch.
            val ip = json.optString("ip", "unknown")
            val org = json.optString("organization", "").ifBlank { t("unknown network", "nežinomas tinklas") }
            val country = json.optString("country", "")
            val city = json.optString("city", "")
            val inTunnel = json.optBoolean("mullvad_exit_ip", false)
            // Blank parts are dropped before joining with ", ". City "Vilnius" and country
            // "Lithuania" give "Vilnius, Lithuania", and a country alone gives just the country.
            // With neither, the text is empty and the Location line below is left out.
            val location = listOf(city, country).filter { it.isNotBlank() }.joinToString()

            val detail = buildString {
                append(t("IP: ", "IP: ")).append(ip).append("\n")
                append(t("Network: ", "Tinklas: ")).append(org)
                if (location.isNotBlank()) append("\n").append(t("Location: ", "Vieta: ")).append(location)
            }
            return if (inTunnel) {
                listOf(Finding(
                    Severity.PASS,
                    t("Exiting through Mullvad ($location)", "Išeinama per Mullvad ($location)"),
                    detail
                ))
            } else {
                listOf(Finding(
                    Severity.INFO,
                    t("Exit network: $org", "Išėjimo tinklas: $org"),
                    detail,
                    t("If you expected to be on a VPN, confirm this organisation is your VPN provider and not your ISP/carrier.",
                        "Jei tikėjotės būti prisijungę prie VPN, įsitikinkite, kad ši organizacija yra jūsų VPN tiekėjas, o ne interneto/ryšio operatorius.")
                ))
            }
        }
    }
}
