// Stand-in for the radio stream hosts (s8.voscast.com:9857, playerservices.streamtheworld.com, stream.zeno.fm, stream.example):
// each host serves the mounts it carries as a live stream of no end, a WAV of silence (16-bit mono, 8192 Hz) written until
// the listener hangs up, on which the host's songs play in turn, SONG_SECONDS each; unknown mounts answer 404. As Shoutcast and
// Icecast do, a listener that asks with "Icy-MetaData: 1" gets an icy-metaint header and, after every METAINT bytes of the
// stream, a metadata block: one length byte, then that many 16-byte blocks holding StreamTitle='Artist - Title'; when the
// song on air changes, and length 0 otherwise. Like those servers, the hosts' own listener (RadioStreams) writes the answer's
// head itself: the JDK's HTTP server would send "Icy-metaint", which HttpURLConnection's case-sensitive header map misses.
package standin

import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

open class RadioStreamHost(val name: String, val mounts: Set<String>, private val songs: List<String>) {
    private companion object {
        const val BYTES_PER_SECOND = 16384
        const val SONG_SECONDS = 4
        const val METAINT = 8192
    }

    fun play(icy: Boolean, out: OutputStream) {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n" + (if (icy) "icy-name: $name\r\nicy-metaint: $METAINT\r\n" else "") + "\r\n").toByteArray())
        fun le(v: Int, n: Int) = ByteArray(n) { ((v shr (8 * it)) and 0xFF).toByte() }
        // A live stream has no length: the RIFF and data sizes say "as long as it goes".
        val header = "RIFF".toByteArray() + le(-1, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
            le(8192, 4) + le(BYTES_PER_SECOND, 4) + le(2, 2) + le(16, 2) + "data".toByteArray() + le(0x7FFFFFF0, 4)
        out.write(header)
        var sent = header.size.toLong()
        var onAir = ""
        while (true) {
            val audio = if (icy) METAINT - (sent % METAINT).toInt() else BYTES_PER_SECOND
            out.write(ByteArray(audio))
            sent += audio
            if (!icy) continue
            val song = songs[(sent / (BYTES_PER_SECOND * SONG_SECONDS) % songs.size).toInt()]
            val text = if (song == onAir) ByteArray(0) else "StreamTitle='$song';".toByteArray()
            onAir = song
            val blocks = (text.size + 15) / 16
            out.write(blocks)
            out.write(text.copyOf(blocks * 16))
        }
    }
}

object VoscastStreamApi : RadioStreamHost("s8.voscast.com", setOf("/stream"), listOf("Kofi Mensah - Lagos Sunrise", "Amara Blue - Slow Burn"))

object StreamTheWorldApi : RadioStreamHost(
    "playerservices.streamtheworld.com",
    setOf("KUBE_FM", "WMXJFM", "WPPZFM").map { "/api/livestream-redirect/$it.mp3" }.toSet(),
    listOf("Nova Reyes - Midnight Signal", "The Lantern Crew - Harbor Lights", "Nova Reyes - Static Hearts"),
)

object MfahStreamApi : RadioStreamHost("stream.example", setOf("/"), listOf("Amara Blue - Home Again", "Kofi Mensah - Lagos Sunrise"))

object ZenoStreamApi : RadioStreamHost("stream.zeno.fm", setOf("/0r0xa792kwzuv"), listOf("Amara Blue - Slow Burn", "Nova Reyes - Midnight Signal"))

/** The stream hosts' listener on 127.0.0.1: serves each host under /<host>/..., one thread per listener. */
object RadioStreams {
    private val hosts = listOf(VoscastStreamApi, StreamTheWorldApi, MfahStreamApi, ZenoStreamApi)

    /** Binds a free loopback port and sets the system property <host> to http://127.0.0.1:<port>/<host> for each host. */
    fun start() {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        hosts.forEach { System.setProperty(it.name, "http://127.0.0.1:${server.localPort}/${it.name}") }
        thread(isDaemon = true) { while (true) server.accept().let { socket -> thread(isDaemon = true) { runCatching { socket.use(::answer) } } } }
    }

    private fun answer(socket: Socket) {
        val input = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val request = input.readLine().orEmpty().split(" ")
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val path = request.getOrNull(1).orEmpty().substringBefore('?')
        val host = hosts.firstOrNull { path.startsWith("/${it.name}/") }
        if (request[0] != "GET" || host == null || path.removePrefix("/${host.name}") !in host.mounts) {
            return socket.getOutputStream().write("HTTP/1.0 404 Not Found\r\nContent-Type: application/json\r\n\r\n{\"error\":\"no such mount\"}".toByteArray())
        }
        host.play(headers["icy-metadata"] == "1", socket.getOutputStream())
    }
}
