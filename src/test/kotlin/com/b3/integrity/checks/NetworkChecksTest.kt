/*
 * Drives the connection-security, private-DNS and VPN checks through a shadowed
 * ConnectivityManager and the private-DNS settings, replacing the active network's capabilities
 * and link properties between runs. Each connection run sees only the capabilities most recently
 * set by net. The VPN test also reads the host machine's real network interfaces, so which
 * assertions it makes depends on that machine.
 */
package com.b3.integrity.checks

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities.*
import android.provider.Settings.Global.putString
import com.b3.integrity.Phone
import com.b3.integrity.checks.network.*
import com.b3.integrity.core.I18n
import com.b3.integrity.core.Severity.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetAddress
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class NetworkChecksTest {
    /**
     * A getter, so each use fetches the service from the current context instead of holding one.
     */
    private val cm get() = Phone.ctx.getSystemService(ConnectivityManager::class.java)

    @Before fun en() = I18n.set(Phone.ctx, I18n.EN)

    /** The active network's transports and capabilities. */
    private fun net(transports: List<Int>, vararg caps: Int) {
        // A new capabilities object each time, so nothing from a previous call survives when it
        // replaces the active network's entry.
        val nc = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(nc).addTransportType(it) }
        caps.forEach { shadowOf(nc).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, nc)
    }

    /**
     * The connection check yields one result, unpacked as status, summary and detail.
     */
    private fun conn() = Phone.run(ConnectionSecurityCheck()).single().run { Triple(status, summary, detail) }

    @Test fun captivePortalOutranksValidationAndTheFirstTransportNamesTheLink() {
        // With VPN and Wi-Fi both present, the link is named Wi-Fi. The captive-portal capability
        // sets the verdict even though VALIDATED is also set.
        net(listOf(TRANSPORT_VPN, TRANSPORT_WIFI), NET_CAPABILITY_VALIDATED, NET_CAPABILITY_CAPTIVE_PORTAL)
        val portal = conn()
        assertEquals(WARN to "Behind a captive portal", portal.first to portal.second)
        assertTrue(portal.third!!.contains("sign-in/landing page (Wi-Fi)"))
        // Validated over cellular with a VPN present passes and names the link mobile data.
        net(listOf(TRANSPORT_VPN, TRANSPORT_CELLULAR), NET_CAPABILITY_VALIDATED)
        assertEquals(Triple(PASS, "Connection is validated", "Real internet access over Mobile data."), conn())
        // Ethernet without VALIDATED warns that internet access is unconfirmed.
        net(listOf(TRANSPORT_ETHERNET))
        assertEquals(WARN to "Android hasn't confirmed working internet on this Ethernet network.", conn().let { it.first to it.third })
        // Marking the default network inactive gives "No active network" although the Ethernet
        // capabilities are still set.
        shadowOf(cm).setDefaultNetworkActive(false)
        assertEquals(WARN to "No active network", conn().let { it.first to it.second })
    }

    @Test fun privateDnsModesAndResolvers() {
        // Both settings are written on every call, and a null argument is stored as null. This
        // keeps a host from an earlier call from leaking into the next, which the bare "hostname"
        // case depends on.
        fun dns(mode: String?, host: String? = null): List<Pair<Any, String?>> {
            putString(Phone.ctx.contentResolver, "private_dns_mode", mode)
            putString(Phone.ctx.contentResolver, "private_dns_specifier", host)
            return Phone.run(DnsPrivacyCheck()).map { it.status to it.detail }
        }
        // Until DNS servers are set on the link, the check returns a single result. Once they are
        // set, it adds a resolver list at index 1.
        assertEquals(listOf(WARN to "DNS lookups may be sent unencrypted."), dns("off"))
        // Never set: the platform's default, automatic.
        assertEquals(INFO, dns(null).single().first)
        assertEquals(listOf(PASS to "Encrypted DNS-over-TLS to: dns.quad9.net"), dns("hostname", "dns.quad9.net"))
        // Hostname mode without a specifier falls back to a generic phrase.
        assertEquals(listOf(PASS to "Encrypted DNS-over-TLS to: configured host"), dns("hostname"))
        assertEquals(INFO, dns("opportunistic").single().first)
        // Strict mode warns.
        assertEquals(WARN, dns("strict").single().first)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            setDnsServers(listOf(InetAddress.getByName("9.9.9.9"), InetAddress.getByName("2620:fe::fe")))
        })
        val resolvers = Phone.run(DnsPrivacyCheck())[1]
        assertEquals("2 active DNS resolver(s)", resolvers.summary)
        // InetAddress prints IPv6 in uncompressed form, shown one address per line in the order
        // set.
        assertEquals("• 9.9.9.9\n• 2620:fe:0:0:0:0:0:fe", resolvers.detail)
    }

    /** The tunnel interface is the host's own (none on a plain machine); the VPN flag is the shadow's. */
    @Test fun vpnNeedsTheFlagAndATunnelToAgree() {
        // Looks on the machine running the test for an up interface whose name starts with tun,
        // ppp or wg.
        val tunnel = NetworkInterface.getNetworkInterfaces().toList().any { i -> i.isUp && listOf("tun", "ppp", "wg").any(i.name::startsWith) }
        net(listOf(TRANSPORT_WIFI, TRANSPORT_VPN))
        val flagged = Phone.run(VpnStatusCheck()).single()
        net(listOf(TRANSPORT_WIFI))
        val plain = Phone.run(VpnStatusCheck()).single()
        // Only host-independent expectations are asserted. With a tunnel, the flagged run passes
        // and the plain run is checked by its detail. Without one, the plain run warns and the
        // flagged run is checked by its detail.
        if (tunnel) {
            assertEquals(PASS to "VPN is active", flagged.status to flagged.summary)
            assertEquals("System VPN flag: false, tunnel interface up: true.", plain.detail)
        } else {
            assertEquals("System VPN flag: true, tunnel interface up: false.", flagged.detail)
            assertEquals(WARN to "No VPN detected", plain.status to plain.summary)
        }
    }
}
