// Stand-in for the Navigator place search and transit backend (part of api.circles-host.example): searches the places, transit operators, routes and stops it ships by words and by distance.
package standin

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Parses shipped pipe-separated tables of places and transit stops into JSON objects, and answers
 * place and transit requests from them. handle dispatches on the path it is given. For place and
 * transit queries, near uses km to compute great-circle distances, drops items beyond the radius
 * and sorts the rest nearest first. When lat or lng is missing, near returns the list unchanged.
 */
object NavigatorSearchApi {
    // id | name | address | lat | lng | type | rating | metadata
    private val places = """
        p1|Harbor Fuel|12 Harbor Rd|40.7590|-73.9845|fuel|4.1|{"price_per_gallon":3.89}
        p2|Midtown Gas & Go|480 W 44th St|40.7610|-73.9930|fuel|3.7|{"price_per_gallon":3.95}
        p3|Central Garage|150 W 46th St|40.7585|-73.9840|parking|4.0|{"spaces":220}
        p4|Broadway Park & Lock|1600 Broadway|40.7605|-73.9850|parking|3.5|{"spaces":80}
        p5|VoltUp Charging Hub|230 W 41st St|40.7560|-73.9890|ev_station|4.6|{"available_chargers":3,"total_chargers":8}
        p6|Riverside EV Point|600 W 42nd St|40.7615|-74.0000|ev_station|4.2|{"available_chargers":0,"total_chargers":4}
        p7|Corner Bistro|22 W 45th St|40.7565|-73.9815|restaurant|4.5|{}
        p8|Morning Cup Cafe|5 Times Sq|40.7570|-73.9860|cafe|4.3|{}
        p9|Northside Pharmacy|900 8th Ave|40.7650|-73.9865|pharmacy|4.0|{}
        p10|Lakeview Fuel|1 Lake Shore Dr|41.8800|-87.6170|fuel|3.9|{"price_per_gallon":3.79}
    """.trimIndent().lines().map { line ->
        val f = line.split('|')
        JSONObject().put("id", f[0]).put("name", f[1]).put("address", f[2]).put("lat", f[3].toDouble())
            .put("lng", f[4].toDouble()).put("type", f[5]).put("rating", f[6].toDouble()).put("metadata", JSONObject(f[7]))
    }
    private val operators = listOf(
        JSONObject().put("onestop_id", "o-dr5r-metrotransit").put("name", "Metro Transit").put("short_name", "MT"),
        JSONObject().put("onestop_id", "o-dr5r-harborferry").put("name", "Harbor Ferry").put("short_name", "HF")
    )
    // operator | route id | name | short name
    private val routes = """
        o-dr5r-metrotransit|r-m1|Crosstown Line|M1
        o-dr5r-metrotransit|r-m7|Avenue Express|M7
        o-dr5r-harborferry|r-f1|Pier Shuttle|F1
    """.trimIndent().lines().map { it.split('|') }
    // id | name | address | lat | lng | operator | routes
    private val stops = """
        s1|42 St & 7 Av|7th Ave at W 42nd St|40.7567|-73.9866|o-dr5r-metrotransit|M1,M7
        s2|45 St & Broadway|Broadway at W 45th St|40.7582|-73.9855|o-dr5r-metrotransit|M7
        s3|W 44 St Pier|Pier 83, W 44th St|40.7630|-74.0010|o-dr5r-harborferry|F1
    """.trimIndent().lines().map { line ->
        val f = line.split('|')
        JSONObject().put("id", f[0]).put("name", f[1]).put("address", f[2]).put("lat", f[3].toDouble()).put("lng", f[4].toDouble())
            .put("type", "transit_stop").put("rating", 0.0).put("metadata", JSONObject().put("operator", f[5]).put("routes", f[6]))
    }

    fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.PI / 180
        val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return 12_742 * asin(sqrt(a))
    }

    private fun near(items: List<JSONObject>, lat: Double?, lng: Double?, radiusKm: Double?): List<JSONObject> {
        if (lat == null || lng == null) return items
        return items.map { it to km(lat, lng, it.getDouble("lat"), it.getDouble("lng")) }
            .filter { radiusKm == null || it.second <= radiusKm }.sortedBy { it.second }.map { it.first }
    }

    fun handle(call: Call, path: String) {
        val lat = call.query["lat"]?.toDoubleOrNull(); val lng = call.query["lng"]?.toDoubleOrNull()
        when (path) {
            "/places" -> {
                // Every word must appear in the name, type or address; nearby keeps places within 5 km.
                val words = call.query["q"].orEmpty().lowercase().split(Regex("[\\s_]+")).filter { it.isNotBlank() }
                val found = places.filter { p ->
                    val text = "${p.getString("name")} ${p.getString("type").replace('_', ' ')} ${p.getString("address")}".lowercase()
                    words.all { it in text }
                }
                val nearby = call.query["nearby"] == "true"
                if (nearby && (lat == null || lng == null)) return call.reply(400, JSONObject().put("error", "Location required for nearby search"))
                call.reply(200, JSONObject().put("places", JSONArray(near(found, lat, lng, if (nearby) 5.0 else null))))
            }
            "/transit/operators" -> {
                if (lat == null || lng == null) return call.reply(400, JSONObject().put("error", "Location required"))
                val serving = near(stops, lat, lng, 3.0).map { it.getJSONObject("metadata").getString("operator") }.toSet()
                call.reply(200, JSONObject().put("operators", JSONArray(operators.filter { it.getString("onestop_id") in serving })))
            }
            "/transit/stops" -> {
                if (lat == null || lng == null) return call.reply(400, JSONObject().put("error", "Location required"))
                val operator = call.query["operator"]
                call.reply(200, JSONObject().put("stops", JSONArray(near(stops, lat, lng, 1.5)
                    .filter { operator == null || it.getJSONObject("metadata").getString("operator") == operator })))
            }
            "/transit/routes" -> {
                val operator = call.query["operator"].orEmpty()
                if (operators.none { it.getString("onestop_id") == operator }) return call.reply(404, JSONObject().put("error", "Unknown transit operator"))
                call.reply(200, JSONObject().put("operator", operator).put("routes", JSONArray(routes.filter { it[0] == operator }.map {
                    JSONObject().put("id", it[1]).put("name", it[2]).put("short_name", it[3])
                })))
            }
            else -> call.reply(404, JSONObject().put("error", "Not found"))
        }
    }
}
