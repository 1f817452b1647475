// Stand-in for the app's backends, which have no server anywhere: one HTTP server bound to 127.0.0.1 that
// serves each host the code names under /<host>/..., doing the real work on the data it keeps. start() binds a
// free loopback port and sets the system property <host> to http://127.0.0.1:<port>/<host>; the app's code reads
// that property in place of https://<host>. Hosts whose clients insist on https are served by an HTTPS server on
// 127.0.0.1 with the self-signed certificate in standin.p12 (made once with keytool), which this JVM then trusts.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** One backend host: answers the requests whose path starts with /<host>. */
abstract class Host(val name: String, val https: Boolean = false) {
    abstract fun handle(call: Call)
}

class Call(private val exchange: HttpExchange, val path: String) {
    val method: String = exchange.requestMethod
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val text: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }
    val json: JSONObject get() = if (text.isBlank()) JSONObject() else JSONObject(text)
    val bearer: String? get() = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    fun reply(status: Int, body: Any) = reply(status, body.toString().toByteArray(), "application/json")

    fun reply(status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Answers with a body of no fixed length that [write] produces on its own thread (a live stream). */
    fun stream(status: Int, contentType: String, write: (java.io.OutputStream) -> Unit) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, 0)
        kotlin.concurrent.thread(isDaemon = true) { runCatching { exchange.responseBody.use(write) } }
    }
}

object StandInServer {
    private val hosts: List<Host> = listOf(
        DeviceTokenApi,
        MembersApi,
        ItunesApi,
        PresenceServiceApi,
        CirclesApi,
        CreatorApi,
        TvGuideApi,
        BoxOfficeApi,
        AiChatApi,
        CatalogApi,
        PhoneLinesApi,
    )
    private var base: String? = null

    @Synchronized
    fun start(): String {
        base?.let { return it }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val url = "http://127.0.0.1:${server.address.port}"
        val secure = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(tls()) }
        for (host in hosts) {
            val on = if (host.https) secure else server
            on.createContext("/${host.name}") { exchange ->
                val call = Call(exchange, exchange.requestURI.path.removePrefix("/${host.name}"))
                try {
                    host.handle(call)
                } catch (e: Exception) {
                    call.reply(500, JSONObject().put("error", e.toString()))
                }
            }
            System.setProperty(host.name, "${if (host.https) "https" else "http"}://127.0.0.1:${on.address.port}/${host.name}")
        }
        server.start(); secure.start()
        RadioStreams.start()
        base = url
        return url
    }

    /** A data file kept beside this server in stubs/standin, found from the checkout's root or a folder below it. */
    fun file(name: String): File =
        listOf("stubs/standin/$name", "../stubs/standin/$name", "/work/main/stubs/standin/$name").map(::File).first { it.exists() }

    /** TLS with the key in standin.p12 (for ip 127.0.0.1); made this JVM's default, trusting that certificate only. */
    private fun tls(): SSLContext {
        val password = "standin".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { file("standin.p12").inputStream().use { load(it, password) } }
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("standin", keys.getCertificate("standin")) }
        return SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers, null)
            SSLContext.setDefault(this); HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
        }
    }
}
