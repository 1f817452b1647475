// Stand-in for the MFAH phone-line backend (admin.phone-lines.example): ships a plan table at standard rates and a number inventory, searches it, opens checkouts and PayPal orders that are never paid, takes applications only for completed payments (in validation mode: no number is bought), keeps lines, queued faxes, PSTN messages and MFAH calling numbers per member.
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

/**
 * Serves the plan list without sign-in; for every other request it reads the member id from the
 * bearer token's payload and routes by method and path over state kept in this object. The number
 * inventory is built once from the area and toll-free tables, and number search hides any number
 * already held on any member's lines. Checkout and PayPal order creation reuse a stored payment
 * with the same member, idempotency key and provider. Otherwise they check the plan and number and
 * store a new payment priced in cents. Capture, applications, faxes, messages and vehicle checks
 * read those payments and each member's lines. Because handle is synchronized, these maps change
 * one call at a time.
 */
object PhoneLinesApi : Host("admin.phone-lines.example") {
    private class Plan(val id: String, val name: String, val type: String, val monthly: String, val activation: String, val features: List<String>)

    private val plans = listOf(
        Plan("phone_basic", "MFAH Phone Basic", "PHONE", "9.99", "4.99", listOf("Local number", "Unlimited SMS", "500 voice minutes", "Voicemail")),
        Plan("phone_unlimited", "MFAH Phone Unlimited", "PHONE", "19.99", "4.99", listOf("Local or toll-free number", "Unlimited SMS/MMS", "Unlimited voice", "Voicemail transcripts")),
        Plan("business_phone", "MFAH Business Phone", "PHONE", "29.99", "0.00", listOf("Business number", "Unlimited voice and SMS", "Call routing", "Palmer vehicle authorization")),
        Plan("efax_standard", "MFAH eFax", "EFAX", "7.99", "0.00", listOf("Fax number", "300 pages a month", "PDF and image upload")),
        Plan("vehicle_connect", "Palmer Automotive Connect", "VEHICLE", "14.99", "0.00", listOf("Vehicle calling", "In-car messaging")),
        Plan("port_in", "Number Transfer", "FEE", "19.99", "0.00", listOf("Keep your existing number"))
    )

    private class Area(val code: String, val city: String, val state: String)
    private val areas = listOf(
        Area("816", "Kansas City", "MO"), Area("314", "St. Louis", "MO"), Area("913", "Overland Park", "KS"),
        Area("214", "Dallas", "TX"), Area("713", "Houston", "TX"), Area("312", "Chicago", "IL"),
        Area("404", "Atlanta", "GA"), Area("212", "New York", "NY"), Area("323", "Los Angeles", "CA")
    )

    /** Inventory: four local numbers per area and four per toll-free prefix. */
    private val inventory: List<JSONObject> = areas.flatMap { a ->
        (1..4).map { i -> number("+1${a.code}555${"%04d".format(100 + i)}", "local", a.city, a.state, "1.00", "0.00") }
    } + listOf("800", "833", "844", "855", "877", "888").flatMap { p ->
        (1..4).map { i -> number("+1${p}555${"%04d".format(200 + i)}", "toll_free", null, null, "2.00", "1.00") }
    }

    private fun number(n: String, type: String, city: String?, state: String?, monthly: String, setup: String) = JSONObject()
        .put("phoneNumber", n).put("numberType", type).put("city", city).put("state", state)
        .put("monthlyPrice", monthly).put("setupFee", setup).put("currency", "USD")
        .put("voice", true).put("sms", true).put("mms", type == "local")

    internal val payments = mutableMapOf<String, JSONObject>()
    private val applications = mutableListOf<JSONObject>()
    internal val lines = mutableMapOf<String, MutableList<JSONObject>>()
    private val messages = mutableListOf<JSONObject>()
    private val callingNumbers = mutableMapOf<String, String>()
    private val faxes = mutableListOf<JSONObject>()

    @Synchronized
    override fun handle(call: Call) {
        val path = call.path.removePrefix("/api/user/v2/pstn")
        if (call.method == "GET" && path == "/plans") {
            val type = call.query["type"].orEmpty()
            val list = plans.filter { type.isEmpty() || it.type == type }.map { p ->
                JSONObject().put("id", p.id).put("name", p.name).put("type", p.type).put("monthlyPrice", p.monthly)
                    .put("activationFee", p.activation).put("currency", "USD").put("features", JSONArray(p.features))
                    .put("stripePriceId", "price_${p.id}")
            }
            // No carrier pricing feed is connected here: the table holds standard rates.
            return call.reply(200, JSONObject().put("live", false).put("plans", JSONArray(list)))
        }
        val uid = uid(call.bearer) ?: return call.reply(401, JSONObject().put("error", "Sign in to use MFAH Phone."))
        val body = if (call.method == "POST") call.json else JSONObject()
        when {
            call.method == "GET" && path == "/numbers" -> {
                val type = call.query["type"].orEmpty().ifEmpty { "local" }
                val area = call.query["area"].orEmpty()
                val state = call.query["state"].orEmpty()
                val city = call.query["city"].orEmpty()
                val taken = lines.values.flatten().map { it.getString("phoneNumber") }.toSet()
                val found = inventory.filter { n ->
                    val num = n.getString("phoneNumber")
                    n.getString("numberType") == type && num !in taken &&
                        (area.isEmpty() || num.startsWith("+1$area")) &&
                        (state.isEmpty() || n.optString("state").equals(state, true)) &&
                        (city.isEmpty() || n.optString("city").contains(city, true))
                }
                call.reply(200, JSONObject().put("numbers", JSONArray(found)))
            }
            call.method == "POST" && (path == "/checkout" || path == "/paypal/orders") -> {
                val paypal = path != "/checkout"
                val key = body.optString("idempotencyKey")
                if (key.isBlank()) return call.reply(400, JSONObject().put("error", "Missing idempotency key."))
                val provider = if (paypal) "paypal" else "stripe"
                val existing = payments.values.firstOrNull { it.getString("uid") == uid && it.getString("key") == key && it.getString("provider") == provider }
                val payment = existing ?: run {
                    val plan = plans.firstOrNull { it.id == body.optString("planId") }
                        ?: return call.reply(400, JSONObject().put("error", "Choose a plan before checkout."))
                    val phone = body.optString("phone")
                    if (plan.type == "PHONE" || plan.type == "EFAX" || plan.id == "port_in") {
                        val ok = if (plan.id == "port_in") phone.filter { it.isDigit() }.length == 10 else inventory.any { it.getString("phoneNumber") == phone }
                        if (!ok) return call.reply(400, JSONObject().put("error", "Choose an available number before checkout."))
                    }
                    val cents = listOf(plan.monthly, plan.activation).sumOf { (it.toBigDecimal() * 100.toBigDecimal()).toInt() }
                    val hex = UUID.randomUUID().toString().replace("-", "").take(24)
                    val id = if (paypal) "PP-${hex.uppercase()}" else "pi_$hex"
                    JSONObject().put("id", id).put("uid", uid).put("key", key).put("provider", provider).put("planId", plan.id)
                        .put("phone", phone).put("amount", cents).put("status", if (paypal) "CREATED" else "requires_payment_method")
                        .put("clientSecret", "${id}_secret_${UUID.randomUUID().toString().take(8)}")
                        .also { payments[id] = it }
                }
                if (paypal) call.reply(200, JSONObject().put("order_id", payment.getString("id")).put("client_id", "mfah-sandbox-client").put("environment", "sandbox"))
                else call.reply(200, JSONObject().put("paymentIntent", payment.getString("clientSecret")).put("payment_intent_id", payment.getString("id")))
            }
            call.method == "POST" && path.startsWith("/paypal/orders/") && path.endsWith("/capture") -> {
                val order = payments[path.removePrefix("/paypal/orders/").removeSuffix("/capture")]
                if (order == null || order.getString("uid") != uid || order.getString("provider") != "paypal") return call.reply(404, JSONObject().put("error", "Unknown PayPal order."))
                if (order.getString("status") != "APPROVED") return call.reply(422, JSONObject().put("error", "The payer has not approved this PayPal order."))
                order.put("status", "COMPLETED")
                call.reply(200, JSONObject().put("status", "COMPLETED"))
            }
            call.method == "POST" && path == "/applications" -> {
                val payment = payments[body.optString("paymentId")]
                if (payment == null || payment.getString("uid") != uid || payment.getString("provider") != body.optString("paymentProvider"))
                    return call.reply(402, JSONObject().put("error", "No checkout found for this payment."))
                if (payment.getString("status") !in setOf("succeeded", "COMPLETED")) return call.reply(402, JSONObject().put("error", "Payment has not been completed."))
                if (payment.getString("planId") != body.optString("planId") || payment.getString("phone") != body.optString("phone"))
                    return call.reply(400, JSONObject().put("error", "The application does not match the paid order."))
                val address = body.optJSONObject("address") ?: JSONObject()
                if (listOf("street", "city", "state", "zip").any { address.optString(it).isBlank() })
                    return call.reply(400, JSONObject().put("error", "An emergency address is required for a phone line."))
                if (body.optString("planId") == "port_in" && body.optJSONObject("porting")?.optString("number_to_port").isNullOrBlank())
                    return call.reply(400, JSONObject().put("error", "Porting details are missing."))
                // Validation mode: the application is recorded, no number is bought and no line is opened.
                val app = JSONObject(body.toString()).put("id", "app_${applications.size + 1}").put("uid", uid).put("status", "validation")
                applications += app
                call.reply(200, JSONObject().put("id", app.getString("id")).put("status", "validation").put("purchased", false))
            }
            call.method == "POST" && path == "/vehicles/authorize" -> {
                val ok = lines[uid].orEmpty().any { it.optString("status") == "active" && it.optString("plan") in setOf("business_phone", "vehicle_connect") }
                call.reply(200, JSONObject().put("vin", body.optString("vin")).put("authorized", ok).put("reason", if (ok) "" else "Business plan required"))
            }
            call.method == "GET" && path == "/payments" -> call.reply(200, JSONObject().put("payments", JSONArray(
                payments.values.filter { it.getString("uid") == uid }.map { JSONObject(it.toString()).apply { remove("clientSecret"); remove("key"); remove("uid") } })))
            call.method == "POST" && path == "/faxes" -> {
                val line = lines[uid].orEmpty().firstOrNull { it.optString("status") == "active" && it.optString("plan") == "efax_standard" }
                    ?: return call.reply(403, JSONObject().put("error", "An active MFAH eFax line is required to send faxes."))
                if (body.optString("to").count { it.isDigit() } < 10 || body.optString("documentUrl").isBlank())
                    return call.reply(400, JSONObject().put("error", "A full fax number and a document are required."))
                val fax = JSONObject().put("id", "fax_${faxes.size + 1}").put("from", line.getString("phoneNumber")).put("to", body.optString("to"))
                    .put("documentUrl", body.optString("documentUrl")).put("status", "queued")
                faxes += fax
                call.reply(200, fax)
            }
            call.method == "GET" && path == "/lines" -> call.reply(200, JSONObject().put("lines", JSONArray(lines[uid].orEmpty())))
            path == "/messages" -> {
                val mine = lines[uid].orEmpty().map { it.getString("phoneNumber") }
                val from = if (call.method == "GET") call.query["from"].orEmpty() else body.optString("from")
                val to = if (call.method == "GET") call.query["to"].orEmpty() else body.optString("to")
                if (from !in mine) return call.reply(403, JSONObject().put("error", "That number is not one of your lines."))
                if (to.count { it.isDigit() } < 10) return call.reply(400, JSONObject().put("error", "Enter a full phone number."))
                if (call.method == "GET") {
                    val thread = messages.filter { (it.getString("from") == from && it.getString("to") == to) || (it.getString("from") == to && it.getString("to") == from) }
                        .map { JSONObject(it.toString()).put("direction", if (it.getString("from") == from) "outbound" else "inbound") }
                    return call.reply(200, JSONObject().put("messages", JSONArray(thread)))
                }
                val media = body.optJSONArray("mediaUrls") ?: JSONArray()
                if (body.optString("text").isBlank() && media.length() == 0) return call.reply(400, JSONObject().put("error", "Message is empty."))
                val msg = JSONObject().put("id", "sms_${messages.size + 1}").put("from", from).put("to", to).put("text", body.optString("text"))
                    .put("mediaUrls", media).put("timestamp", System.currentTimeMillis())
                messages += msg
                call.reply(200, msg)
            }
            path == "/calling-number" && call.method == "GET" -> call.reply(200, JSONObject().put("number", callingNumbers[uid] ?: JSONObject.NULL))
            path == "/calling-number" && call.method == "POST" -> {
                val number = callingNumbers.getOrPut(uid) {
                    generateSequence { (1_000_000_000L + (Math.random() * 8_999_999_999L).toLong()).toString() }
                        .first { it != "0000000018" && it !in callingNumbers.values }
                }
                call.reply(200, JSONObject().put("number", number))
            }
            else -> call.reply(404, JSONObject().put("error", "Not found"))
        }
    }

    private fun uid(bearer: String?): String? = runCatching {
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(bearer!!.split('.')[1].trimEnd('='))))
        payload.optString("user_id").ifEmpty { payload.optString("sub") }.ifEmpty { null }
    }.getOrNull()
}
