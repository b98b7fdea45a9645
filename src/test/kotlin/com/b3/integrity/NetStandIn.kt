package com.b3.integrity

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/** The servers the app calls, stood in for here: src/test/net/hosts points their names at
 *  127.0.0.1:443, served over TLS with the certificate the test JVM trusts (see the pom). */
class NetStandIn : ExternalResource() {
    val server = MockWebServer()
    /** "host/path" → answer; anything else is a 404. */
    val routes = Collections.synchronizedMap(mutableMapOf<String, MockResponse>())
    /**
     * Each dispatched host+path key in arrival order, including the ones answered with 404.
     */
    val asked: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun serve(url: String, body: String) { routes[url.removePrefix("https://")] = MockResponse().setBody(body) }

    override fun before() {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        // The same store serves as the key store, so it must hold the server's private key and not
        // only trusted certificates.
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // The false argument serves TLS directly rather than as a CONNECT tunnel proxy.
        server.useHttps(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val key = (request.getHeader(":authority") ?: request.getHeader("Host")) + request.path
                asked += key
                return routes[key] ?: MockResponse().setResponseCode(404)
            }
        }
        // Port 443 is the default https port, so URLs the app builds without a port reach this
        // server.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun after() = server.shutdown()
}
