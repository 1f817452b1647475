// Stand-in for the radio stream hosts (s8.voscast.com:9857, playerservices.streamtheworld.com, stream.zeno.fm, stream.example):
// each host serves the mounts it carries as a live stream of no end, a WAV of silence (16-bit mono, 8192 Hz) written until
// the listener hangs up; unknown mounts answer 404.
package standin

import org.json.JSONObject

open class RadioStreamHost(host: String, private val mounts: Set<String>) : Host(host) {
    override fun handle(call: Call) {
        if (call.method != "GET" || call.path !in mounts) return call.reply(404, JSONObject().put("error", "no such mount"))
        call.stream(200, "audio/wav") { out ->
            fun le(v: Int, n: Int) = ByteArray(n) { ((v shr (8 * it)) and 0xFF).toByte() }
            // A live stream has no length: the RIFF and data sizes say "as long as it goes".
            out.write("RIFF".toByteArray() + le(-1, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
                le(8192, 4) + le(16384, 4) + le(2, 2) + le(16, 2) + "data".toByteArray() + le(0x7FFFFFF0, 4))
            val second = ByteArray(16384)
            while (true) out.write(second)
        }
    }
}

object VoscastStreamApi : RadioStreamHost("s8.voscast.com", setOf("/stream"))

object StreamTheWorldApi : RadioStreamHost(
    "playerservices.streamtheworld.com",
    setOf("KUBE_FM", "WMXJFM", "WPPZFM").map { "/api/livestream-redirect/$it.mp3" }.toSet(),
)

object MfahStreamApi : RadioStreamHost("stream.example", setOf("/"))

object ZenoStreamApi : RadioStreamHost("stream.zeno.fm", setOf("/0r0xa792kwzuv"))
