// Stand-in for the app's backends, which have no server anywhere: one HTTP server bound to 127.0.0.1 that
// serves each host the code names under /<host>/..., doing the real work on the data it keeps. start() binds a
// free loopback port and sets the system property <host> to http://127.0.0.1:<port>/<host>; the app's code reads
// that property in place of https://<host>.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One backend host: answers the requests whose path starts with /<host>. */
abstract class Host(val name: String) {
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
        VoscastStreamApi,
        StreamTheWorldApi,
        ZenoStreamApi,
        MfahStreamApi,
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
        for (host in hosts) {
            server.createContext("/${host.name}") { exchange ->
                val call = Call(exchange, exchange.requestURI.path.removePrefix("/${host.name}"))
                try {
                    host.handle(call)
                } catch (e: Exception) {
                    call.reply(500, JSONObject().put("error", e.toString()))
                }
            }
            System.setProperty(host.name, "$url/${host.name}")
        }
        server.start()
        base = url
        return url
    }
}
