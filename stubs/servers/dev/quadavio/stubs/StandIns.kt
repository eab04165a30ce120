// Stands in for the Internet: one local HTTPS server on 127.0.0.1:443 that answers every host the
// app names by a fixed https:// or wss:// address, each through its own stand-in in this folder.
// Its certificate comes from a local CA; the test JVM maps the names to 127.0.0.1 (hosts, beside
// these files) and trusts the CA (TrustListener), so the app's own URLs reach it unchanged.
package dev.quadavio.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

/** A stand-in for one host: answers its requests from what the run loaded into it. */
interface Host {
    fun serve(c: Call): MockResponse
    /** Forgets everything the run loaded. */
    fun clear()

    fun answer(body: Any, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())
    fun refuse(code: Int, why: String) = answer(JSONObject().put("error", why), code)
    fun notFound() = refuse(404, "not found")
    fun bytes(data: ByteArray): MockResponse =
        MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(data))
    fun hex(alg: String, data: ByteArray): String =
        MessageDigest.getInstance(alg).digest(data).joinToString("") { "%02x".format(it) }
    fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    /** The words of a search, lowercased. */
    fun words(q: String?) = q.orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
}

/** One request as the stand-ins read it: the host asked for, the decoded path, query and JSON body. */
class Call(val req: RecordedRequest) {
    // HTTP/2 (OkHttp) names the host in :authority, HTTP/1.1 (HttpURLConnection) in Host.
    val host = (req.getHeader(":authority") ?: req.getHeader("Host") ?: "").substringBefore(':').lowercase()
    val method = req.method ?: "GET"
    private val url = req.requestUrl
    val seg: List<String> = url?.pathSegments ?: emptyList()
    val path = "/" + seg.joinToString("/")
    fun q(name: String): String? = url?.queryParameter(name)
    /** The body as a JSON object, or null when it isn't one. */
    val body: JSONObject? by lazy { runCatching { JSONObject(req.body.clone().readUtf8()) }.getOrNull() }
}

/**
 * The one server and its routes. [start] is safe to call from every test: it starts the server
 * once per JVM (again only when another Robolectric sandbox's copy of this class holds :443).
 */
object StandIns {
    private const val CA = "dev.quadavio.stubs.ca"
    private const val LIVE = "dev.quadavio.stubs.server"
    private var server: MockWebServer? = null

    val hosts: Map<String, Host> = mapOf(
        "mod-index.example" to ModIndex,
        "api.github.com" to GitHub, "raw.githubusercontent.com" to GitHub,
        "app-site.example" to HoriModsSite,
        "api.modrinth.com" to ModrinthApi,
        "cf-proxy.example" to CurseProxy,
        "listing.example" to ServerList,
        "downloads.example" to Downloads,
        "reports.example" to ReportSite,
        "quadavio.pages.dev" to AccountSite, "accounts.example" to AccountSite,
    )

    /** Hosts that answer every request with the status given here, as a failing site would. */
    val failing = ConcurrentHashMap<String, Int>()

    /** The local CA: made once per JVM and kept as PEM, since Robolectric reloads this class per sandbox. */
    val ca: HeldCertificate by lazy {
        System.getProperty(CA)?.let { HeldCertificate.decode(it) }
            ?: HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in CA").build()
                .also { System.setProperty(CA, it.certificatePem() + it.privateKeyPkcs8Pem()) }
    }

    /** Makes the CA the JVM's trust store; needed before the JVM's first HTTPS call. */
    @Synchronized fun trust() {
        if (System.getProperty("javax.net.ssl.trustStore").orEmpty().contains("stand-in-ca")) return
        val f = File.createTempFile("stand-in-ca", ".p12").apply { deleteOnExit() }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in-ca", ca.certificate) }
        f.outputStream().use { store.store(it, "stand-in".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", f.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /** Starts the server if this copy of it isn't the one running. */
    @Synchronized fun start() {
        trust()
        val live = System.getProperties()[LIVE]
        if (live != null && live === server) return
        (live as? Closeable)?.close()
        // The certificate names every host of the hosts file, plus those routed here.
        val listed = System.getProperty("jdk.net.hosts.file")?.let(::File)?.takeIf { it.isFile }?.readLines().orEmpty()
            .flatMap { it.substringBefore('#').trim().split(Regex("\\s+")).drop(1) }
        val cert = HeldCertificate.Builder().signedBy(ca).commonName("stand-ins").addSubjectAlternativeName("127.0.0.1")
            .apply { (listed + hosts.keys + "app.example" + "localhost").distinct().forEach { addSubjectAlternativeName(it) } }
            .build()
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = route(request) }
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build().sslSocketFactory(), false)
            start(InetAddress.getByName(System.getProperty("standins.ip") ?: "127.0.0.1"), 443)
        }
        // MockWebServer's own logger (it keeps it) would log every request.
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        System.getProperties()[LIVE] = server
    }

    @Synchronized fun stop() {
        server?.close(); System.getProperties().remove(LIVE, server); server = null
    }

    /** Forgets what runs loaded into every stand-in. */
    fun reset() { (hosts.values + Files).distinct().forEach { it.clear() }; failing.clear(); Relay.clear() }

    /** By host, then path: the relay, a file put there, else the host's stand-in. */
    private fun route(r: RecordedRequest): MockResponse = runCatching {
        val c = Call(r)
        val h = if (Files.has(c)) Files else hosts[c.host] ?: Files
        failing[c.host]?.let { return h.refuse(it, "failing on purpose") }
        if (c.host == "app.example" && c.path.startsWith("/relay")) return Relay.dispatch(r)
        h.serve(c)
    }.getOrElse { Files.refuse(400, it.toString()) }
}
