/*
 * Stub backend: a stand-in for the two servers the app calls, which can't be had here. It serves
 * the shop backend (SubUrl paths, query string parameters) and the scanner API (base_url, the
 * JSON body of WebserviceBase.makePostCall with Basic auth and the body's key) on 127.0.0.1, from
 * the users, events, tickets and control stations in stubs/data.json. It keeps devalued tickets
 * and entry counts while it runs; start() loads the data again and forgets both.
 */
package stubs

import com.selravo.scannerapp.webservice.SubUrl
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

object StubBackend {

    /** The port that the base_url and shop_backend_url settings name. */
    private const val PORT = 8099
    private const val SCANNER_API = "/api"

    private var server: HttpServer? = null
    private lateinit var data: JSONObject
    private val devalued = HashSet<String>()
    private val entries = HashMap<Int, Int>()

    @Synchronized
    fun start() {
        data = JSONObject(File("stubs/data.json").readText())
        devalued.clear()
        entries.clear()
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
                createContext("/") { exchange -> handle(exchange) }
                start()
            }
        }
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            route(exchange)
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.toString())
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val query = HashMap<String, String>()
        exchange.requestURI.rawQuery?.split("&")?.forEach {
            val (key, value) = it.split("=", limit = 2)
            query[URLDecoder.decode(key, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
        }
        return when (exchange.requestURI.rawPath) {
            SubUrl.Login.serviceUrl -> login(query)
            SubUrl.Events.serviceUrl -> 200 to JSONObject().put("events",
                JSONArray(objects("events").filter { it.getString("organizationId") == query["organization"] }))
            SubUrl.FetchTickets.serviceUrl -> shopTickets(query["eventid"])
            SCANNER_API -> scannerApi(exchange)
            else -> 404 to JSONObject()
        }
    }

    private fun login(query: Map<String, String>): Pair<Int, JSONObject> {
        val user = objects("users").firstOrNull {
            it.getString("loginName") == query["loginName"] && it.getString("password") == query["password"]
        } ?: return 200 to JSONObject().put("resultState", "ERROR")
        return 200 to JSONObject().put("resultState", "SUCCESS").put("organizationId", user.getString("organizationId"))
    }

    /** The tickets of an event in the shop's shape (toTicket); an event it doesn't hold is a 404. */
    private fun shopTickets(eventId: String?): Pair<Int, JSONObject> {
        val event = objects("events").firstOrNull { it.getString("eventId") == eventId }
            ?: return 404 to JSONObject().put("error", "unknown event")
        val tickets = objects("tickets").filter { it.getString("eventId") == eventId }.map {
            JSONObject().put("ticketId", it.getString("number")).put("eventName", event.getString("eventName"))
                .put("buyerName", it.getString("owner")).put("pricingType", it.getString("type"))
                .put("blockName", it.getString("block")).put("seatPosition", it.getString("seat"))
        }
        return 200 to JSONObject().put("tickets", JSONArray(tickets))
    }

    private fun scannerApi(exchange: HttpExchange): Pair<Int, JSONObject> {
        val auth = data.getJSONObject("auth")
        val credentials = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            ?.let { String(Base64.getUrlDecoder().decode(it)) }
        val body = JSONObject(String(exchange.requestBody.readBytes()))
        if (credentials != auth.getString("user") + ":" + auth.getString("password") ||
            body.getJSONObject("h").optString("s") != auth.getString("key")) {
            return 401 to JSONObject().put("error", "unauthorized")
        }
        val p = body.getJSONObject("p")
        return when (body.getString("process")) {
            "initScanner" -> if (isOlder(p.getString("v"), data.getString("lowestAppVersion"))) {
                200 to JSONObject().put("error", "updateApp")
            } else {
                200 to JSONObject().put("controlStations", data.getJSONArray("controlStations"))
                    .put("tickets", JSONArray(objects("tickets").map { cachedTicket(it) }))
            }
            "updateControlStations" -> 200 to JSONObject().put("controlStations", data.getJSONArray("controlStations"))
            "getTicketScanInfo" -> 200 to scanInfo(p.get("ticketNumber").toString())
            "devalueTicket" -> if (devalue(p.getString("ticketNumber"), p.getInt("controlStation"))) {
                200 to JSONObject().put("devalued", p.getString("ticketNumber"))
            } else {
                404 to JSONObject().put("error", "unknown ticket")
            }
            "updateControlStationEntryCount" -> 200 to JSONObject().put("count", entries[p.getInt("controlStation")] ?: 0)
            "devalueTickets" -> {
                val scans = p.getJSONArray("scans")
                var count = 0
                for (i in 0 until scans.length()) {
                    val scan = scans.getJSONObject(i)
                    if (devalue(scan.getString("ticketNumber"), scan.getString("controlStation").toInt())) count++
                }
                200 to JSONObject().put("devalued", count)
            }
            else -> 404 to JSONObject().put("error", "unknown process")
        }
    }

    /** The answer to a ticket check (toPermission): a devalued ticket comes in the "scanned before" shape. */
    private fun scanInfo(number: String): JSONObject {
        val ticket = ticket(number) ?: return JSONObject().put("title", "Unbekanntes Ticket")
            .put("image", "ticket_status_denied").put("permitted", false)
            .put("message", "Die Ticketnummer $number ist nicht bekannt.")
        val answer = JSONObject().put("ticket", JSONObject().put("type", ticket.getString("type"))
            .put("stage", ticket.getString("stage")).put("block", ticket.getString("block"))
            .put("seat", ticket.getString("seat")).put("event", eventName(ticket)))
        val shown = answer.getJSONObject("ticket")
        return if (number in devalued) {
            shown.put("ticketnumber", number).put("name", ticket.getString("owner"))
            answer.put("title", "Bereits entwertet").put("image", "ticket_status_denied").put("permitted", false)
                .put("message", "Dieses Ticket wurde bereits eingelassen.")
        } else {
            shown.put("number", number).put("owner", ticket.getString("owner"))
            answer.put("title", "Gültig").put("image", "ticket_status_permitted").put("permitted", true)
        }
    }

    /** Marks a known ticket devalued; a first devalue counts an entry for the station. */
    private fun devalue(number: String, controlStation: Int): Boolean {
        ticket(number) ?: return false
        if (devalued.add(number)) {
            entries[controlStation] = (entries[controlStation] ?: 0) + 1
        }
        return true
    }

    private fun cachedTicket(ticket: JSONObject) = JSONObject().put("number", ticket.getString("number"))
        .put("owner", ticket.getString("owner")).put("type", ticket.getString("type"))
        .put("stage", ticket.getString("stage")).put("block", ticket.getString("block"))
        .put("seat", ticket.getString("seat")).put("eventName", eventName(ticket))

    private fun ticket(number: String) = objects("tickets").firstOrNull { it.getString("number") == number }

    private fun eventName(ticket: JSONObject) =
        objects("events").first { it.getString("eventId") == ticket.getString("eventId") }.getString("eventName")

    private fun objects(name: String): List<JSONObject> {
        val array = data.getJSONArray(name)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun isOlder(version: String, lowest: String): Boolean {
        val a = version.split(".").map { it.toIntOrNull() ?: 0 }
        val b = lowest.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }
}
