/*
 * Reads the platform's trusted root store and reports the certificates that were added by a user
 * rather than shipped with the OS, always as a single finding. run loads the AndroidCAStore
 * keystore and keeps the aliases that carry the user prefix. An empty result gives PASS. Otherwise
 * it gives a WARN whose detail lists one line per certificate, showing its subject name or its
 * alias.
 */
package com.b3.integrity.checks.hardening

import android.content.Context
import com.b3.integrity.core.Check
import com.b3.integrity.core.CheckCategory
import com.b3.integrity.core.Finding
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Collections

class UserCaCertCheck : Check {
    override val id = "hardening.user_ca_certs"
    override val category = CheckCategory.HARDENING
    override val title: String
        get() = t("User-installed CA certificates", "Naudotojo įdiegti CA sertifikatai")
    override val explanation: String
        get() = t(
            "Root CA certificates decide which websites your phone trusts. A certificate " +
                "added by a person or app (rather than shipped with the OS) can be used to " +
                "decrypt and read your HTTPS traffic. Unless you knowingly added one for a " +
                "reason, there should be none.",
            "Šakniniai CA sertifikatai lemia, kuriomis svetainėmis jūsų telefonas pasitiki. " +
                "Sertifikatas, pridėtas žmogaus ar programos (o ne pateiktas su OS), gali būti " +
                "panaudotas jūsų HTTPS srautui iššifruoti ir perskaityti. Jei sąmoningai jo " +
                "nepridėjote, tokių neturėtų būti."
        )

    override suspend fun run(context: Context): List<Finding> {
        // A KeyStore must be loaded before its aliases can be read, or it throws. This store is
        // loaded with no stream or password, which is why null is passed.
        val ks = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
        // In this store, user-added entries have aliases that start with "user:", and the filter
        // relies on that prefix. Collections.list copies the Enumeration into a List so it can be
        // filtered and counted.
        val userCerts = Collections.list(ks.aliases()).filter { it.startsWith("user:") }

        return if (userCerts.isEmpty()) {
            listOf(
                Finding(
                    Severity.PASS,
                    t("No user-installed root certificates",
                        "Naudotojo įdiegtų šakninių sertifikatų nėra"),
                    t("Only the operating system's own trusted certificates are present.",
                        "Yra tik pačios operacinės sistemos patikimi sertifikatai.")
                )
            )
        } else {
            // The subject comes from the X.509 principal. If an entry is missing or is not an
            // X509Certificate, the alias is used instead, so every user certificate still produces
            // exactly one line, in alias order.
            val subjects = userCerts.map { alias ->
                (ks.getCertificate(alias) as? X509Certificate)?.subjectX500Principal?.name ?: alias
            }
            // The count in the title and the number of bullet lines both come from the same alias
            // list. For example, two user aliases give a title starting with "2" and a detail with
            // two "•" lines under the heading.
            listOf(
                Finding(
                    Severity.WARN,
                    t("${userCerts.size} user-installed root certificate(s) found",
                        "Rasta naudotojo įdiegtų šakninių sertifikatų: ${userCerts.size}"),
                    t("Extra trusted roots:", "Papildomi patikimi sertifikatai:") + "\n" +
                        subjects.joinToString("\n") { "• $it" },
                    t("If you did not deliberately install these (e.g. for a corporate VPN " +
                        "or a debugging proxy), remove them in Settings → Security → " +
                        "Encryption & credentials → Trusted credentials → User.",
                        "Jei sąmoningai jų neįdiegėte (pvz., įmonės VPN ar derinimo " +
                        "tarpiniam serveriui), pašalinkite juos: Nustatymai → Sauga → " +
                        "Šifravimas ir prisijungimo duomenys → Patikimi sertifikatai → Naudotojo.")
                )
            )
        }
    }
}
