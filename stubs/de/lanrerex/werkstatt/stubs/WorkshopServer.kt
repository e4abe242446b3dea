// A stand-in for the workshop back end, which can't be had here: an in-memory server on the JDK's HTTP
// server that answers every WorkshopApi call by the back end's rules, using the app's api classes for the JSON.
package de.lanrerex.werkstatt.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.lanrerex.werkstatt.api.*
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.*
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class WorkshopServer(port: Int = 0) {
    companion object {
        /** Seed user (password and passkey). The enrolment codes are single-use (422 once used) and bound to their user. */
        const val EMAIL = "max@werkstatt.example"
        const val PASSWORD = "Werkstatt123!"
        const val ENROLLMENT_CODE = "WERK-ENR-0001"
        const val SECOND_ENROLLMENT_CODE = "WERK-ENR-0002"
        /** A second user (same password, no passkey) with its own code, for foreign-device cases. */
        const val OTHER_EMAIL = "lena@werkstatt.example"
        const val OTHER_ENROLLMENT_CODE = "WERK-ENR-0003"
        /** EMAIL's passkey credential id (base64url); authenticatorData must start with SHA-256(RP_ID). */
        const val PASSKEY_CREDENTIAL_ID = "d2Vya3N0YXR0LXBhc3NrZXktMQ"
        const val RP_ID = "werkstatt.example"
    }

    /** Read when a token is issued; 0 makes new access tokens expire at once. */
    @Volatile var tokenLifetimeSeconds: Long = 900

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "workshop-server").apply { isDaemon = true } }
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/"

    fun start(): WorkshopServer = apply { http.executor = executor; http.createContext("/") { handle(it) }; http.start() }
    fun stop() { http.stop(0); executor.shutdownNow() }

    // ---------------------------------------------------------------- state
    private class User(val id: Long, val name: String, val email: String, val password: String, val role: String,
                       val permissions: List<String>, val credentialId: String?) {
        fun data() = UserData(id, name, email, role, permissions)
    }
    private class Code(val code: String, val userId: Long, var used: Boolean = false)
    private class Device(val id: Long, val userId: Long, val identifier: String, val name: String, val platform: String)
    private class Access(val userId: Long, val deviceId: Long, val expiresAt: Long)
    private class Flow(val userId: Long, val challenge: String, val purpose: String, val deviceId: Long?, val expiresAt: Long, var used: Boolean = false)
    private class Step(val id: Long, val title: String, val description: String?, var status: String, val minutes: Int?, val items: List<OrderItemSummary>)
    private class Order(val id: Long, val number: String, var status: String, val customerId: Long, val vehicleId: Long,
                        val steps: List<Step>, val carts: List<OrderCartSummary>) {
        fun items() = (steps.flatMap { it.items } + carts.flatMap { it.items }).distinctBy { it.id }
    }
    private class Loc(val id: Long, val code: String, val warehouseCode: String, val label: String)
    private class Stock(var quantity: Double = 0.0, var reserved: Double = 0.0)
    private class Res(val id: Long, val itemId: Long, val locId: Long, val quantity: Double, val status: String)
    private class PItem(val id: Long, val orderItemId: Long, val itemId: Long?, val type: String, val requested: Double,
                        var locId: Long? = null, var reserved: Double = 0.0, var picked: Double = 0.0, var missing: Double = 0.0,
                        var status: String = "open", val reservations: MutableList<Res> = mutableListOf())
    private class PList(val id: Long, val publicId: String, val orderId: Long, var status: String, var assignedTo: Long?, val items: List<PItem>)
    private class Line(val id: Long, val itemId: Long, val locId: Long, val expected: Double,
                       var counted: Double? = null, var difference: Double? = null, var note: String? = null)
    private class Count(val id: Long, val publicId: String, var status: String, val warehouseId: Long?, val locId: Long?, val notes: String?, val lines: List<Line>)

    private val lock = Any()
    private val random = SecureRandom()
    private var nextId = 1000L
    private fun id() = nextId++

    private val users = listOf(
        User(1, "Max Mechaniker", EMAIL, PASSWORD, "mechanic",
            listOf("orders.view", "orders.work", "inventory.manage", "pick_lists.manage"), PASSKEY_CREDENTIAL_ID),
        User(2, "Lena Lager", OTHER_EMAIL, PASSWORD, "warehouse", listOf("inventory.manage", "pick_lists.manage"), null),
    ).associateBy { it.id }
    private val codes = listOf(Code(ENROLLMENT_CODE, 1), Code(SECOND_ENROLLMENT_CODE, 1), Code(OTHER_ENROLLMENT_CODE, 2)).associateBy { it.code }
    private val devices = mutableMapOf<Long, Device>()
    private val accessTokens = mutableMapOf<String, Access>()
    private val refreshTokens = mutableMapOf<String, Pair<Long, Long>>()
    private val flows = mutableMapOf<String, Flow>()

    private val customers = listOf(
        CustomerSummary(1, "Müller GmbH", "K-10001", "info@mueller-gmbh.example", "+49 30 1234567", "Hauptstraße 1, 10115 Berlin", "Flottenkunde"),
        CustomerSummary(2, "Thomas Schmidt", "K-10002", "t.schmidt@example.org", "+49 89 7654321", "Lindenweg 5, 80331 München"),
        CustomerSummary(3, "Bäckerei Weber", "K-10003", "kontakt@baeckerei-weber.example", "+49 40 555123", "Marktplatz 3, 20095 Hamburg"),
        CustomerSummary(4, "Hof Huber", "K-10004", null, "+49 871 98765", "Dorfstraße 12, 84028 Landshut", "Landwirtschaft"),
    ).associateBy { it.id }
    private val vehicles = listOf(
        VehicleSummary(1, "car", 1, manufacturer = "Volkswagen", model = "Golf VIII", registration = "B-AB 1234", vin = "WVWZZZCDZMW000001"),
        VehicleSummary(2, "van", 1, manufacturer = "Mercedes-Benz", model = "Sprinter 316 CDI", registration = "B-MG 4711", vin = "WDB9066331S000002"),
        VehicleSummary(3, "car", 2, manufacturer = "BMW", model = "320d Touring", registration = "M-TS 2023", vin = "WBA8E1C50HK000003"),
        VehicleSummary(4, "tractor", 4, manufacturer = "Fendt", model = "724 Vario", registration = "LA-H 77", operatingHours = "3250", notes = "Frontlader"),
    ).associateBy { it.id }
    private val vehicleNotes = mapOf(1L to listOf(
        VehicleNoteSummary(1, "Kunde meldet Quietschen beim Bremsen.", "2024-03-12T09:30:00Z", users.getValue(1).data()),
        VehicleNoteSummary(2, "Winterreifen eingelagert, Regal R-7.", "2023-10-28T14:05:00Z", users.getValue(1).data()),
    ))
    private val manufacturers = mapOf("BOS" to ManufacturerSummary(1, "Bosch"), "MAN" to ManufacturerSummary(2, "Mann-Filter"))
    private val parts = listOf(
        PartSummary(1, "BOS", "BOS-0986494524", "0 986 494 524", "Bremsbelagsatz vorne", "Scheibenbremsbeläge VA", exportUnitPrice = "54.90"),
        PartSummary(2, "BOS", "BOS-0242235666", "0 242 235 666", "Zündkerze Super Plus", "Zündkerze FR7DC+", exportUnitPrice = "6.40"),
        PartSummary(3, "MAN", "MAN-W71275", "W 712/75", "Ölfilter", "Ölfilter Anschraubfilter", exportUnitPrice = "8.95"),
        PartSummary(4, "MAN", "MAN-C271921", "C 27 192/1", "Luftfilter", "Luftfiltereinsatz", exportUnitPrice = "17.30"),
    ).map { it.copy(manufacturer = manufacturers[it.brandCode]) }
    private val items = listOf(
        InventoryItemSummary(1, "ART-0001", "Ölfilter W 712/75", "Stk", "4006381333931", "MAN", "Mann-Filter", "MAN-W71275", "W 712/75", "W 712/75"),
        InventoryItemSummary(2, "ART-0002", "Motoröl 5W-30", "L", "4008177071805", null, null, "OIL-5W30", null, null),
        InventoryItemSummary(3, "ART-0003", "Zündkerze Super Plus", "Stk", "4047024123457", "BOS", "Bosch", "BOS-0242235666", "0 242 235 666", "0 242 235 666"),
    ).associateBy { it.id }
    private val locations = listOf(Loc(1, "A-01-01", "HL", "Regal A, Fach 1"), Loc(2, "A-01-02", "HL", "Regal A, Fach 2")).associateBy { it.id }
    private val stock = mutableMapOf((1L to 1L) to Stock(10.0), (2L to 1L) to Stock(20.0), (2L to 2L) to Stock(5.0), (3L to 2L) to Stock(2.0))
    private fun oi(id: Long, brand: String?, sku: String?, pn: String?, name: String, qty: String, unit: String, source: String, note: String? = null) =
        OrderItemSummary(id, brand, sku, pn, name, null, qty, unit, source, note)
    private val orders = listOf(
        Order(1, "AU-2024-0001", "open", 1, 1, listOf(
            Step(11, "Ölwechsel", "Motoröl und Ölfilter wechseln", "open", 30, listOf(
                oi(101, "MAN", "MAN-W71275", "W 712/75", "Ölfilter", "1", "Stk", "stock"),
                oi(102, null, "OIL-5W30", null, "Motoröl 5W-30", "4.5", "L", "stock"))),
            Step(12, "Bremsen vorne erneuern", "Beläge vorne tauschen, Scheiben prüfen", "open", 60, listOf(
                oi(103, "BOS", "BOS-0986494524", "0 986 494 524", "Bremsbelagsatz vorne", "1", "Satz", "catalog", "nicht am Lager, bestellen"))),
        ), listOf(OrderCartSummary(21, "WK-0001", "open", listOf(oi(104, "BOS", "BOS-0242235666", "0 242 235 666", "Zündkerze Super Plus", "4", "Stk", "stock"))))),
        Order(2, "AU-2024-0002", "open", 2, 3, listOf(
            Step(13, "Jahresinspektion", "Inspektion nach Herstellervorgabe", "open", 90, listOf(
                oi(105, "MAN", "MAN-W71275", "W 712/75", "Ölfilter", "1", "Stk", "stock"))),
        ), emptyList()),
    ).associateBy { it.id }
    private val pickLists = mutableListOf<PList>()
    private val counts = mutableListOf<Count>()
    private val syncResults = mutableMapOf<String, SyncResult>()

    // ---------------------------------------------------------------- plumbing
    private class ApiError(val status: Int, override val message: String) : RuntimeException(message)
    private class Resp(val status: Int, val body: String)
    private inner class Call(val path: String, val g: List<String>, val q: Map<String, String>, val body: String, val access: Access?) {
        val user get() = users.getValue(access!!.userId)
        fun long(i: Int) = g[i].toLongOrNull() ?: fail(404, "Nicht gefunden.")
    }
    private fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)
    private inline fun <reified T> Call.read(): T = json.decodeFromString(body.ifBlank { "{}" })
    private inline fun <reified T> ok(value: T, status: Int = 200) = Resp(status, json.encodeToString(ApiEnvelope(value)))
    private inline fun <reified T> list(value: T) = Resp(200, json.encodeToString(value))
    private fun message(status: Int, text: String) = Resp(status, json.encodeToString(buildJsonObject { put("message", text) }))

    private val routes = mutableListOf<Triple<String, Regex, Call.() -> Resp>>()
    private fun route(method: String, pattern: String, handler: Call.() -> Resp) { routes += Triple(method, Regex(pattern), handler) }

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val path = ex.requestURI.path.trim('/')
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
            }
            synchronized(lock) {
                val access = if (path.startsWith("api/v1/auth/")) null else authenticate(ex.requestHeaders.getFirst("Authorization"))
                val route = path.removePrefix("api/v1/").takeIf { it != path }.orEmpty() // patterns below are relative to api/v1/
                val (r, m) = routes.firstNotNullOfOrNull { r -> r.second.matchEntire(route)?.takeIf { r.first == ex.requestMethod }?.let { r to it } }
                    ?: fail(404, "Nicht gefunden.")
                r.third(Call(path, m.groupValues.drop(1), query, body, access))
            }
        } catch (e: ApiError) {
            message(e.status, e.message)
        } catch (e: IllegalArgumentException) { // includes SerializationException
            message(422, "Die Anfrage ist ungültig.")
        } catch (e: Exception) {
            message(500, "Interner Serverfehler: ${e.message}")
        }
        val bytes = resp.body.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(resp.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun authenticate(header: String?): Access {
        val token = header?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim() ?: fail(401, "Nicht angemeldet.")
        val access = accessTokens[token] ?: fail(401, "Nicht angemeldet.")
        if (System.currentTimeMillis() >= access.expiresAt) { accessTokens.remove(token); fail(401, "Die Sitzung ist abgelaufen.") }
        return access
    }

    private fun randomToken(bytes: Int = 32) = ByteArray(bytes).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun session(userId: Long, deviceId: Long): SessionData {
        val token = randomToken()
        val refresh = randomToken()
        accessTokens[token] = Access(userId, deviceId, System.currentTimeMillis() + tokenLifetimeSeconds * 1000)
        refreshTokens[refresh] = userId to deviceId
        return SessionData(token, refresh, users.getValue(userId).data(), deviceId)
    }
    private fun userBy(identity: String) = users.values.firstOrNull { it.email.equals(identity.trim(), ignoreCase = true) }
    private fun checkPassword(identity: String, password: String) =
        userBy(identity)?.takeIf { it.password == password } ?: fail(422, "Anmeldedaten sind ungültig.")
    private fun usableCode(code: String, user: User): Code {
        val c = codes[code.trim()] ?: fail(422, "Der Freigabecode ist ungültig.")
        if (c.used) fail(422, "Der Freigabecode wurde bereits verwendet.")
        if (c.userId != user.id) fail(422, "Der Freigabecode gehört zu einem anderen Benutzer.")
        return c
    }
    private fun enrollDevice(code: Code, user: User, identifier: String, name: String, platform: String): SessionData {
        code.used = true
        val device = Device(id(), user.id, identifier, name, platform).also { devices[it.id] = it }
        return session(user.id, device.id)
    }
    private fun ownDevice(deviceId: Long, user: User) =
        devices[deviceId]?.takeIf { it.userId == user.id } ?: fail(403, "Dieses Gerät ist für diesen Benutzer nicht freigegeben.")

    private fun passkeyOptions(user: User, purpose: String, deviceId: Long?): PasskeyOptionsData {
        val credential = user.credentialId ?: fail(422, "Für diesen Benutzer ist kein Passkey hinterlegt.")
        val challenge = randomToken()
        val flowToken = randomToken(24)
        flows[flowToken] = Flow(user.id, challenge, purpose, deviceId, System.currentTimeMillis() + 300_000)
        val publicKey = buildJsonObject {
            put("challenge", challenge)
            put("rpId", RP_ID)
            putJsonArray("allowCredentials") { addJsonObject { put("type", "public-key"); put("id", credential) } }
            put("timeout", 60000)
            put("userVerification", "preferred")
        }
        return PasskeyOptionsData(publicKey, flowToken)
    }
    private fun b64(text: String): ByteArray? = runCatching { Base64.getUrlDecoder().decode(text.trim()) }.getOrNull()
        ?: runCatching { Base64.getDecoder().decode(text.trim()) }.getOrNull()
    private fun verifyAssertion(user: User, purpose: String, deviceId: Long?, flowToken: String, id: String, clientData: String, authData: String, signature: String) {
        val flow = flows[flowToken]?.takeIf { !it.used && it.userId == user.id && it.purpose == purpose && it.deviceId == deviceId }
            ?: fail(422, "Die Passkey-Anfrage ist unbekannt oder wurde bereits verwendet.")
        if (System.currentTimeMillis() > flow.expiresAt) fail(422, "Die Passkey-Anfrage ist abgelaufen.")
        if (user.credentialId == null || id.trimEnd('=') != user.credentialId) fail(422, "Dieser Passkey ist nicht bekannt.")
        val client = b64(clientData)?.let { runCatching { json.parseToJsonElement(it.toString(Charsets.UTF_8)).jsonObject }.getOrNull() }
            ?: fail(422, "Die Passkey-Client-Daten sind ungültig.")
        if (client["type"]?.jsonPrimitive?.contentOrNull != "webauthn.get") fail(422, "Die Passkey-Client-Daten haben den falschen Typ.")
        if (client["challenge"]?.jsonPrimitive?.contentOrNull?.trimEnd('=') != flow.challenge) fail(422, "Die Passkey-Challenge stimmt nicht überein.")
        val auth = b64(authData) ?: fail(422, "Die Authenticator-Daten sind ungültig.")
        val rpHash = MessageDigest.getInstance("SHA-256").digest(RP_ID.toByteArray())
        if (auth.size < 32 || !auth.copyOf(32).contentEquals(rpHash)) fail(422, "Der Passkey gehört nicht zu dieser Anwendung.")
        if (b64(signature)?.isNotEmpty() != true) fail(422, "Die Passkey-Signatur fehlt.")
        flow.used = true
    }

    /** Quantities go out as plain decimals without trailing zeros: "2", "4.5". */
    private fun qty(d: Double): String = BigDecimal.valueOf(round(d)).stripTrailingZeros().toPlainString()
    private fun round(d: Double) = BigDecimal.valueOf(d).setScale(3, RoundingMode.HALF_UP).toDouble()
    private fun <T> paged(c: Call, rows: List<T>, default: Int): Triple<List<T>, PageLinks, PageMeta> {
        val per = (c.q["per_page"]?.toIntOrNull() ?: default).coerceIn(1, 100)
        val page = (c.q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val next = if (page * per >= rows.size) null else "$baseUrl${c.path}?" + (c.q + mapOf("page" to "${page + 1}", "per_page" to "$per"))
            .map { (k, v) -> "$k=" + java.net.URLEncoder.encode(v, Charsets.UTF_8) }.joinToString("&")
        return Triple(rows.drop((page - 1) * per).take(per), PageLinks(next), PageMeta(page, rows.size))
    }
    private fun String.has(term: String?) = term.isNullOrBlank() || contains(term.trim(), ignoreCase = true)
    private fun matches(texts: List<String?>, term: String?) = term.isNullOrBlank() || texts.any { it != null && it.has(term) }

    private fun customerRef(id: Long) = customers.getValue(id).let { CustomerReference(it.id, it.name, it.customerNumber) }
    private fun orderSummary(o: Order) = OrderSummary(o.id, o.number, o.status, customerRef(o.customerId))
    private fun customerRow(c: CustomerSummary) = c.copy(vehiclesCount = vehicles.values.count { it.customerId == c.id }, ordersCount = orders.values.count { it.customerId == c.id })
    private fun vehicleRow(v: VehicleSummary) = customers.getValue(v.customerId!!).let { c ->
        v.copy(customerName = c.name, customerNumber = c.customerNumber, ordersCount = orders.values.count { it.vehicleId == v.id })
    }
    private fun orderDetail(o: Order) = OrderDetail(o.id, o.number, o.status, customerRef(o.customerId), vehicleRow(vehicles.getValue(o.vehicleId)),
        o.steps.map { OrderWorkStepSummary(it.id, it.title, it.description, it.status, it.minutes, it.items) }, o.carts)
    private fun order(id: Long) = orders[id] ?: fail(404, "Auftrag nicht gefunden.")

    private fun stockOf(itemId: Long, locId: Long) = stock.getOrPut(itemId to locId) { Stock() }
    private fun locSummary(loc: Loc, itemId: Long) = stockOf(itemId, loc.id).let {
        InventoryLocationSummary(loc.id, loc.code, loc.warehouseCode, loc.label, it.quantity, it.reserved, round(it.quantity - it.reserved))
    }
    private fun holding(itemId: Long) = locations.values.filter { (stock[itemId to it.id]?.quantity ?: 0.0) > 0 }
    private fun item(id: Long) = items[id] ?: fail(422, "Das Material ist unbekannt.")
    private fun location(id: Long?) = id?.let { locations[it] } ?: fail(422, "Der Lagerplatz ist unbekannt.")
    private fun scanMatches(item: InventoryItemSummary, value: String) = value.trim().let { v ->
        v.isNotEmpty() && (v == item.barcode || v.equals(item.code, ignoreCase = true) || v.equals(item.sku, ignoreCase = true))
    }
    private fun stockItemFor(oi: OrderItemSummary) = items.values.firstOrNull {
        (it.sku != null && it.sku.equals(oi.sku, ignoreCase = true)) || (it.partNumber != null && it.partNumber == oi.partNumber)
    }

    private fun pickSummary(p: PList) = orders.getValue(p.orderId).let { o ->
        PickListSummary(p.id, p.publicId, p.orderId, p.status, p.assignedTo, PickListOrderSummary(o.id, o.number, o.status))
    }
    private fun pickList(p: PList) = pickSummary(p).let { s ->
        PickList(s.id, s.publicId, s.orderId, s.status, s.assignedTo, s.order, p.items.map { i ->
            PickListItem(i.id, i.orderItemId, i.itemId, i.locId, i.type, qty(i.requested), qty(i.reserved), qty(i.picked), qty(i.missing), i.status,
                i.itemId?.let { items[it] }, i.reservations.map {
                    StockReservation(it.id, it.itemId, it.locId, qty(it.quantity), it.status, locSummary(locations.getValue(it.locId), it.itemId))
                })
        })
    }
    private fun findPickList(publicId: String) = pickLists.firstOrNull { it.publicId == publicId } ?: fail(404, "Kommissionierliste nicht gefunden.")
    private fun pickableItem(p: PList, itemId: Long): PItem {
        if (p.status != "reserved") fail(422, "Die Kommissionierliste ist nicht reserviert.")
        val i = p.items.firstOrNull { it.id == itemId } ?: fail(404, "Position nicht gefunden.")
        if (i.type != "stock") fail(422, "Bestellware kann erst nach dem Wareneingang gepickt werden.")
        return i
    }
    private fun addPicked(p: PList, i: PItem, amount: Double) {
        i.picked = round(i.picked + amount)
        if (i.picked >= i.requested) i.status = "picked"
        if (p.items.filter { it.type == "stock" }.all { it.status == "picked" }) p.status = "picked"
    }

    private fun countSummary(c: Count) = InventoryCountSummary(c.id, c.publicId, c.status, c.warehouseId, c.locId, c.notes)
    private fun countData(c: Count) = InventoryCount(c.id, c.publicId, c.status, c.warehouseId, c.locId, c.notes, c.lines.map {
        InventoryCountLine(it.id, it.itemId, it.locId, qty(it.expected), it.counted?.let(::qty), it.difference?.let(::qty), it.note,
            items[it.itemId], locSummary(locations.getValue(it.locId), it.itemId))
    })
    private fun findCount(publicId: String) = counts.firstOrNull { it.publicId == publicId } ?: fail(404, "Inventur nicht gefunden.")

    private fun movement(type: String, r: InventoryMovementRequest): InventoryMovement {
        item(r.inventoryItemId)
        if (!(r.quantity > 0)) fail(422, "Die Menge muss größer als 0 sein.")
        val (source, destination) = when (type) {
            "receive" -> null to location(r.storageLocationId ?: r.destinationLocationId)
            "issue" -> location(r.storageLocationId ?: r.sourceLocationId) to null
            else -> location(r.sourceLocationId) to location(r.destinationLocationId)
        }
        if (source != null && source.id == destination?.id) fail(422, "Quell- und Ziellagerplatz müssen verschieden sein.")
        source?.let { stockOf(r.inventoryItemId, it.id) }?.let {
            if (it.quantity - it.reserved + 1e-9 < r.quantity) fail(422, "Nicht genügend Bestand verfügbar.")
            it.quantity = round(it.quantity - r.quantity)
        }
        destination?.let { stockOf(r.inventoryItemId, it.id) }?.let { it.quantity = round(it.quantity + r.quantity) }
        return InventoryMovement(id(), type, r.inventoryItemId, source?.id, destination?.id, qty(r.quantity), Instant.now().toString())
    }

    // ---------------------------------------------------------------- routes
    init {
        route("POST", "auth/enroll") {
            val r = read<EnrollmentRequest>()
            val user = userBy(r.identity)
            val code = usableCode(r.enrollmentCode, user ?: fail(422, "Anmeldedaten sind ungültig."))
            checkPassword(r.identity, r.password)
            ok(enrollDevice(code, user, r.deviceIdentifier, r.deviceName, r.platform), 201)
        }
        route("POST", "auth/token") {
            val r = read<LoginRequest>()
            val user = checkPassword(r.identity, r.password)
            ok(session(user.id, ownDevice(r.deviceId, user).id))
        }
        route("POST", "auth/refresh") {
            val r = read<RefreshRequest>()
            val (userId, deviceId) = refreshTokens.remove(r.refreshToken) ?: fail(401, "Das Aktualisierungstoken ist ungültig.")
            ok(session(userId, deviceId))
        }
        route("POST", "auth/passkey/options") {
            val r = read<PasskeyOptionsRequest>()
            ok(passkeyOptions(userBy(r.identity) ?: fail(422, "Der Benutzer ist unbekannt."), "enroll", null))
        }
        route("POST", "auth/passkey/login/options") {
            val r = read<PasskeyLoginOptionsRequest>()
            val user = userBy(r.identity) ?: fail(422, "Der Benutzer ist unbekannt.")
            ok(passkeyOptions(user, "login", ownDevice(r.deviceId, user).id))
        }
        route("POST", "auth/enroll/passkey") {
            val r = read<PasskeyEnrollmentRequest>()
            val user = userBy(r.identity) ?: fail(422, "Der Benutzer ist unbekannt.")
            val code = usableCode(r.enrollmentCode, user)
            verifyAssertion(user, "enroll", null, r.flowToken, r.id, r.clientDataJSON, r.authenticatorData, r.signature)
            ok(enrollDevice(code, user, r.deviceIdentifier, r.deviceName, r.platform), 201)
        }
        route("POST", "auth/passkey/login") {
            val r = read<PasskeyLoginRequest>()
            val user = userBy(r.identity) ?: fail(422, "Der Benutzer ist unbekannt.")
            ownDevice(r.deviceId, user)
            verifyAssertion(user, "login", r.deviceId, r.flowToken, r.id, r.clientDataJSON, r.authenticatorData, r.signature)
            ok(session(user.id, r.deviceId))
        }
        route("GET", "me") { ok(user.data()) }

        route("GET", "customers") {
            val rows = customers.values.filter { matches(listOf(it.name, it.customerNumber, it.email, it.phone), q["search"]) }.map(::customerRow)
            paged(this, rows, 50).let { (d, l, m) -> list(CustomerPage(d, l, m)) }
        }
        route("GET", "customers/([^/]+)") {
            val c = customers[long(0)] ?: fail(404, "Kunde nicht gefunden.")
            ok(customerRow(c).copy(vehicles = vehicles.values.filter { it.customerId == c.id }.map(::vehicleRow),
                orders = orders.values.filter { it.customerId == c.id }.map(::orderSummary)))
        }
        route("GET", "vehicles") {
            val rows = vehicles.values.map(::vehicleRow).filter {
                matches(listOf(it.registration, it.vin, it.manufacturer, it.model, it.customerName, it.customerNumber), q["search"]) ||
                    it.registration?.replace(Regex("[\\s-]"), "")?.has(q["search"]?.replace(Regex("[\\s-]"), "")) == true
            }
            paged(this, rows, 50).let { (d, l, m) -> list(VehiclePage(d, l, m)) }
        }
        route("GET", "vehicles/([^/]+)") {
            val v = vehicles[long(0)] ?: fail(404, "Fahrzeug nicht gefunden.")
            ok(vehicleRow(v).copy(customer = customerRef(v.customerId!!), notesHistory = vehicleNotes[v.id].orEmpty(),
                orders = orders.values.filter { it.vehicleId == v.id }.map(::orderSummary)))
        }
        route("GET", "parts") {
            val rows = parts.filter {
                matches(listOf(it.name, it.sku, it.partNumber, it.description), q["search"]) &&
                    (q["brand_code"].isNullOrBlank() || it.brandCode == q["brand_code"]!!.trim())
            }
            paged(this, rows, 50).let { (d, l, m) -> list(PartPage(d, l, m)) }
        }

        route("GET", "orders") { paged(this, orders.values.map(::orderSummary), 50).let { (d, l, m) -> list(OrderPage(d, l, m)) } }
        route("GET", "orders/([^/]+)") { ok(orderDetail(order(long(0)))) }
        route("POST", "orders/([^/]+)/work-steps/([^/]+)/(start|finish)") {
            val o = order(long(0))
            val step = o.steps.firstOrNull { it.id == g[1].toLongOrNull() } ?: fail(404, "Arbeitsschritt nicht gefunden.")
            when {
                step.status == "done" -> fail(422, "Arbeitsschritt ist bereits abgeschlossen.")
                g[2] == "start" && step.status != "open" -> fail(422, "Arbeitsschritt ist bereits gestartet.")
                g[2] == "finish" && step.status != "in_progress" -> fail(422, "Arbeitsschritt ist nicht gestartet.")
            }
            step.status = if (g[2] == "start") "in_progress" else "done"
            if (o.status == "open") o.status = "in_progress"
            ok(orderDetail(o))
        }

        route("GET", "inventory/(receive|issue|transfer)/lookup") {
            val value = q["scan_value"]?.takeIf { it.isNotBlank() } ?: fail(422, "Bitte einen Code scannen oder eingeben.")
            val item = items.values.firstOrNull { scanMatches(it, value) } ?: fail(404, "Kein Material zu diesem Code gefunden.")
            val locs = if (g[0] == "receive") locations.values.toList() else holding(item.id)
            ok(InventoryLookup(item, locs.map { locSummary(it, item.id) }))
        }
        route("POST", "inventory/(receive|issue|transfer)") { ok(movement(g[0], read()), 201) }

        route("GET", "inventory/pick-lists") {
            val rows = pickLists.filter { q["status"].isNullOrBlank() || it.status == q["status"] }.sortedByDescending { it.id }.map(::pickSummary)
            paged(this, rows, 25).let { (d, l, m) -> list(PickListPage(d, l, m)) }
        }
        route("POST", "inventory/pick-lists/orders/([^/]+)") {
            val o = order(long(0))
            val lines = o.items().map { oi ->
                val inv = stockItemFor(oi)
                val requested = oi.quantity?.toDoubleOrNull() ?: 1.0
                if (inv != null) PItem(id(), oi.id, inv.id, "stock", requested)
                else PItem(id(), oi.id, null, "order", requested, missing = requested)
            }
            if (lines.isEmpty()) fail(422, "Der Auftrag enthält kein Material.")
            val p = PList(id(), "PL-%04d".format(pickLists.size + 1), o.id, "open", null, lines).also { pickLists += it }
            ok(pickList(p), 201)
        }
        route("GET", "inventory/pick-lists/([^/]+)") { ok(pickList(findPickList(g[0]))) }
        route("POST", "inventory/pick-lists/([^/]+)/reserve") {
            val p = findPickList(g[0])
            if (p.status != "open") fail(422, "Die Kommissionierliste wurde bereits reserviert.")
            for (i in p.items.filter { it.type == "stock" }) {
                var need = i.requested
                for (loc in holding(i.itemId!!)) {
                    val s = stockOf(i.itemId, loc.id)
                    val take = minOf(need, round(s.quantity - s.reserved))
                    if (take <= 0) continue
                    s.reserved = round(s.reserved + take)
                    need = round(need - take)
                    i.reservations += Res(id(), i.itemId, loc.id, take, "active")
                    if (i.locId == null) i.locId = loc.id
                    if (need <= 0) break
                }
                i.reserved = round(i.requested - need)
                i.missing = need
                i.status = when { need <= 0 -> "reserved"; i.reserved > 0 -> "partially_reserved"; else -> "missing" }
            }
            p.status = "reserved"
            ok(pickList(p))
        }
        route("POST", "inventory/pick-lists/([^/]+)/items/([^/]+)/scan") {
            val p = findPickList(g[0])
            val i = pickableItem(p, long(1))
            if (!scanMatches(items.getValue(i.itemId!!), read<ScanRequest>().value)) fail(422, "Der gescannte Code passt nicht zu diesem Material.")
            if (i.picked >= i.requested) fail(422, "Die Position ist bereits vollständig gepickt.")
            addPicked(p, i, minOf(1.0, i.requested - i.picked))
            ok(pickList(p))
        }
        route("POST", "inventory/pick-lists/([^/]+)/items/([^/]+)/pick") {
            val p = findPickList(g[0])
            val i = pickableItem(p, long(1))
            val amount = read<PickQuantityRequest>().quantity
            if (!(amount > 0)) fail(422, "Die Menge muss größer als 0 sein.")
            if (i.picked + amount > i.requested + 1e-9) fail(422, "Die Menge übersteigt die angeforderte Menge.")
            addPicked(p, i, amount)
            ok(pickList(p))
        }

        route("GET", "inventory/counts") { list(InventoryCountPage(counts.sortedByDescending { it.id }.map(::countSummary))) }
        route("POST", "inventory/counts") {
            val r = read<CreateInventoryCountRequest>()
            if (r.warehouseId != null && r.warehouseId != 1L) fail(422, "Das Lager ist unbekannt.")
            val scope = if (r.storageLocationId != null) listOf(location(r.storageLocationId)) else locations.values.toList()
            val lines = scope.flatMap { loc ->
                items.values.filter { (stock[it.id to loc.id]?.quantity ?: 0.0) > 0 }.map { Line(id(), it.id, loc.id, stockOf(it.id, loc.id).quantity) }
            }
            val c = Count(id(), "IC-%04d".format(counts.size + 1), "open", r.warehouseId ?: 1L, r.storageLocationId, r.notes, lines).also { counts += it }
            ok(countData(c), 201)
        }
        route("GET", "inventory/counts/([^/]+)") { ok(countData(findCount(g[0]))) }
        route("POST", "inventory/counts/([^/]+)/lines/([^/]+)/scan") {
            val c = findCount(g[0])
            val line = c.lines.firstOrNull { it.id == g[1].toLongOrNull() } ?: fail(404, "Zählposition nicht gefunden.")
            if (c.status !in setOf("open", "in_progress")) fail(422, "Die Inventur ist nicht mehr offen.")
            if (!scanMatches(items.getValue(line.itemId), read<ScanRequest>().value)) fail(422, "Der gescannte Code passt nicht zu diesem Material.")
            line.counted = round((line.counted ?: 0.0) + 1)
            c.status = "in_progress"
            ok(countData(c))
        }
        route("PATCH", "inventory/counts/([^/]+)/submit") {
            val c = findCount(g[0])
            val r = read<SubmitInventoryCountRequest>()
            if (c.status !in setOf("open", "in_progress")) fail(422, "Die Inventur wurde bereits abgegeben.")
            val inputs = r.lines.mapKeys { (key, _) -> c.lines.firstOrNull { it.id.toString() == key.trim() } ?: fail(422, "Unbekannte Zählposition: $key") }
            if (inputs.values.any { !(it.countedQuantity >= 0) }) fail(422, "Zählmengen dürfen nicht negativ sein.")
            c.lines.firstOrNull { it !in inputs && it.counted == null }?.let { fail(422, "Für Zählposition ${it.id} fehlt die Zählmenge.") }
            inputs.forEach { (line, input) -> line.counted = round(input.countedQuantity); input.note?.let { line.note = it } }
            c.lines.forEach { it.difference = round(it.counted!! - it.expected) }
            c.status = "submitted"
            ok(countData(c))
        }
        route("POST", "inventory/counts/([^/]+)/apply") {
            val c = findCount(g[0])
            if (c.status != "submitted") fail(422, "Nur abgegebene Inventuren können gebucht werden.")
            c.lines.forEach { stockOf(it.itemId, it.locId).quantity = it.counted!! }
            c.status = "applied"
            ok(countData(c))
        }

        route("POST", "sync/operations") {
            val r = read<SyncRequest>()
            syncResults[r.operationId]?.let { return@route ok(it) }
            val now = Instant.now().toString()
            val pick = pickLists.firstOrNull { it.publicId == r.resourceId }
            val result = when {
                devices[r.deviceId]?.userId != access!!.userId ->
                    SyncResult(r.operationId, "conflict", "device_mismatch", "Das Gerät gehört nicht zu diesem Benutzer.", now)
                r.resourceType != "pick_list" ->
                    SyncResult(r.operationId, "conflict", "unsupported_resource", "Dieser Ressourcentyp wird nicht unterstützt.", now)
                pick == null -> SyncResult(r.operationId, "conflict", "not_found", "Die Kommissionierliste wurde nicht gefunden.", now)
                else -> {
                    (r.payload["assigned_to"] as? JsonPrimitive)?.let { a -> if (a is JsonNull) pick.assignedTo = null else a.longOrNull?.let { pick.assignedTo = it } }
                    SyncResult(r.operationId, "applied", processedAt = now)
                }
            }
            syncResults[r.operationId] = result
            ok(result)
        }
    }
}

/** Starts the stand-in on port args[0] (default 8080); args[1] or -Dwerkstatt.tokenLifetimeSeconds sets the token lifetime. */
fun main(args: Array<String>) {
    val server = WorkshopServer(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    (args.getOrNull(1) ?: System.getProperty("werkstatt.tokenLifetimeSeconds"))?.toLongOrNull()?.let { server.tokenLifetimeSeconds = it }
    server.start()
    println("""
        Workshop stand-in server running at ${server.baseUrl} (token lifetime ${server.tokenLifetimeSeconds} s)
        Sign-in: ${WorkshopServer.EMAIL} / ${WorkshopServer.PASSWORD}
        Enrolment codes: ${WorkshopServer.ENROLLMENT_CODE}, ${WorkshopServer.SECOND_ENROLLMENT_CODE} (single-use)
        Other user: ${WorkshopServer.OTHER_EMAIL} / ${WorkshopServer.PASSWORD}, code ${WorkshopServer.OTHER_ENROLLMENT_CODE}
        Passkey credential id: ${WorkshopServer.PASSKEY_CREDENTIAL_ID}, rpId ${WorkshopServer.RP_ID}
    """.trimIndent())
    Thread.currentThread().join()
}
