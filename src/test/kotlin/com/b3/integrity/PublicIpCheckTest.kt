package com.b3.integrity

import androidx.test.core.app.ApplicationProvider
import com.b3.integrity.checks.network.PublicIpCheck
import com.b3.integrity.core.Http
import com.b3.integrity.core.I18n
import com.b3.integrity.core.ScanEngine
import com.b3.integrity.core.ScanEvent
import com.b3.integrity.core.Severity
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublicIpCheckTest {
    @get:Rule val net = NetStandIn()
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before fun english() = I18n.set(ctx, I18n.EN)

    /**
     * Replaces the single route before each call, so each of the three calls in one test sees only
     * its own response. single() also asserts that the check returns exactly one finding.
     */
    private fun answer(response: MockResponse) = run {
        net.routes["am.i.mullvad.net/json"] = response
        runBlocking { PublicIpCheck().run(ctx) }.single()
    }

    @Test fun mullvadExitPassesOtherNetworksAreNamedAndHttpErrorsReported() {
        val mullvad = answer(MockResponse().setBody(
            """{"ip":"185.65.134.1","organization":"Mullvad","city":"Malmo","country":"Sweden","mullvad_exit_ip":true}"""))
        assertEquals(Severity.PASS, mullvad.status)
        assertEquals("Exiting through Mullvad (Malmo, Sweden)", mullvad.summary)

        val isp = answer(MockResponse().setBody(
            """{"ip":"78.56.1.2","organization":"Telia Lietuva","country":"Lithuania","mullvad_exit_ip":false}"""))
        assertEquals(Severity.INFO, isp.status)
        assertEquals("Exit network: Telia Lietuva", isp.summary)
        assertEquals("IP: 78.56.1.2\nNetwork: Telia Lietuva\nLocation: Lithuania", isp.detail)

        val error = answer(MockResponse().setResponseCode(503))
        assertEquals(Severity.INFO, error.status)
        assertEquals("The lookup service returned HTTP 503.", error.detail)
    }

    @Test fun noConnectionLeavesTheCardCouldNotComplete() {
        // With the server down and pooled connections evicted, the check cannot reuse an open
        // connection and has to fail to connect.
        net.server.shutdown()
        Http.client.connectionPool.evictAll()
        // The check runs through ScanEngine, so the failure surfaces as the Completed result's
        // error rather than as a thrown exception.
        val done = runBlocking { ScanEngine(listOf(PublicIpCheck())).run(ctx).toList() }
            .filterIsInstance<ScanEvent.Completed>().single().result
        assertNotNull(done.error)
        assertEquals(emptyList<Any>(), done.findings)
    }
}
