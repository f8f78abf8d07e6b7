// Stand-in for the app's servers (README, "Stand-ins"): one okhttp MockWebServer on this machine that
// acts as an HTTPS tunnelling proxy for every https host. Its certificate is made here for the
// app's example hosts and signed by a CA that install() adds to the JVM's trust settings, together
// with https.proxyHost/https.proxyPort, so the app reaches it without any change to its code or
// hosts. Requests are routed by host and path to the OIDC provider, the time-clock API and the
// update host.
package de.gartevio.iotimelord.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StubBackend {
    const val LOGIN_HOST = "login.example"
    const val API_HOST = "intra.example"

    val provider = OidcProviderStub()
    val timeclock = TimeclockApiStub(provider)
    val updates = UpdateHostStub()

    private var server: MockWebServer? = null

    /**
     * Starts the proxy once and points this JVM's https traffic at it; then clears the servers'
     * state so that each run starts from none.
     */
    fun install(): StubBackend {
        if (server == null) server = start()
        provider.reset()
        timeclock.reset()
        updates.reset()
        return this
    }

    private fun start(): MockWebServer {
        // The CA lives as long as the JVM (kept in a system property), since the JVM reads its
        // trust store only once.
        val ca = System.getProperty(CA_PROPERTY)?.let { HeldCertificate.decode(it) } ?: HeldCertificate.Builder()
            .certificateAuthority(0)
            .commonName("IO-Timelord stand-in CA")
            .build()
            .also { ca -> System.setProperty(CA_PROPERTY, ca.certificatePem() + ca.privateKeyPkcs8Pem()) }
        val hostCertificate = HeldCertificate.Builder()
            .commonName(LOGIN_HOST)
            .addSubjectAlternativeName(LOGIN_HOST)
            .addSubjectAlternativeName(API_HOST)
            .signedBy(ca)
            .build()
        val serverCertificates = HandshakeCertificates.Builder()
            .heldCertificate(hostCertificate, ca.certificate)
            .build()

        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            val trustStore = File.createTempFile("stand-in-ca", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stand-in-ca", ca.certificate)
                trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }

        val proxy = MockWebServer()
        proxy.useHttps(serverCertificates.sslSocketFactory(), tunnelProxy = true)
        proxy.dispatcher = object : Dispatcher() {
            // MockWebServer ends the tunnel (and starts TLS) after the request answered while
            // peek() names this policy.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        proxy.start(InetAddress.getByName("localhost"), 0)
        System.setProperty("https.proxyHost", proxy.hostName)
        System.setProperty("https.proxyPort", proxy.port.toString())
        return proxy
    }

    private fun route(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        val host = (request.getHeader("Host") ?: request.getHeader(":authority")).orEmpty().substringBefore(':')
        val path = request.path.orEmpty().substringBefore('?')
        return when {
            host == LOGIN_HOST -> provider.handle(request, path)
            host == API_HOST && path.startsWith("/api/mobile/timeclock/") -> timeclock.handle(request, path)
            host == API_HOST && path.startsWith(UpdateHostStub.PATH) -> updates.handle(path)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private const val CA_PROPERTY = "iotimelord.standin.ca"
    private const val PASSWORD = "stand-in"
}
