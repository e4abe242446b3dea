// A stand-in for the workshop back end, which can't be had here: an in-memory server on the JDK's HTTP
// server that answers every WorkshopApi call by the back end's rules, using the app's api classes for the JSON.
package de.lanrerex.werkstatt.stubs

import com.sun.net.httpserver.*
import de.lanrerex.werkstatt.api.*
import de.lanrerex.werkstatt.stubs.WorkshopServer.Companion as Seed
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.*
import java.math.*
import java.net.*
import java.security.*
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors

class WorkshopServer(port: Int = 0) {
    /** The seed user's sign-in; enrolment codes are single-use, and authenticatorData must start with SHA-256(RP_ID). */
    companion object {
        const val EMAIL = "max@werkstatt.example"
        const val PASSWORD = "Werkstatt123!"
        const val ENROLLMENT_CODE = "WERK-ENR-0001"
        const val SECOND_ENROLLMENT_CODE = "WERK-ENR-0002"
        const val PASSKEY_CREDENTIAL_ID = "d2Oix5U2UFQ7THXer0HaATmnHJ"
        const val RP_ID = "werkstatt.example"
    }

    /** Read when a token is issued; 0 makes new access tokens expire at once. */
    @Volatile var tokenLifetimeSeconds: Long = 900
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newCachedThreadPool { Thread(it, "workshop-server").apply { isDaemon = true } }
    private val backend = Backend { tokenLifetimeSeconds }
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/"

    fun start(): WorkshopServer = apply { http.executor = pool; http.createContext("/", backend::handle); http.start() }
    fun stop() { http.stop(0); pool.shutdownNow() }
}

private typealias Resp = Pair<Int, String> // status, JSON

/** One server's state, seed data and rules; it handles one request at a time. */
private class Backend(val lifetime: () -> Long) {
    class User(val data: UserData, val passkey: String?) // the password is PASSWORD
    class Flow(val user: User, val challenge: String, val deviceId: Long?, val expiresAt: Long) // no device: enrolment; used once
    class Order(val id: Long, val number: String, val customerId: Long, val vehicleId: Long, val steps: MutableList<OrderWorkStepSummary>,
                val carts: List<OrderCartSummary> = listOf()) { var status = "open" }
    class Loc(val id: Long, val code: String, val label: String) // all in warehouse 1, "HL"
    class Stock(var quantity: Double = 0.0, var reserved: Double = 0.0)
    class Res(val id: Long, val locId: Long, val quantity: Double)
    class PItem(val id: Long, val orderItemId: Long, val itemId: Long?, val requested: Double) { // no inventory item: goods to order
        val type = if (itemId == null) "order" else "stock"
        var missing = if (itemId == null) requested else 0.0
        var locId: Long? = null; var reserved = 0.0; var picked = 0.0; var status = "open"
        val reservations = mutableListOf<Res>()
    }
    class PList(val id: Long, val publicId: String, val order: Order, val items: List<PItem>) { var status = "open"; var assignedTo: Long? = null }
    class Line(val id: Long, val itemId: Long, val locId: Long, val expected: Double) { var counted: Double? = null; var difference: Double? = null; var note: String? = null }
    class Count(val id: Long, val publicId: String, val locId: Long?, val notes: String?, val lines: List<Line>) { var status = "open" }

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    val random = SecureRandom()
    var nextId = 1000L
    fun id() = nextId++

    val max = User(UserData(1, "Max Mechaniker", Seed.EMAIL, "mechanic", listOf("orders.view", "orders.work", "inventory.manage", "pick_lists.manage")), Seed.PASSKEY_CREDENTIAL_ID)
    val codes = mapOf(Seed.ENROLLMENT_CODE to max, Seed.SECOND_ENROLLMENT_CODE to max) // each bound to its user
    val usedCodes = mutableSetOf<String>()
    val devices = mutableMapOf<Long, User>()
    val tokens = mutableMapOf<String, Pair<User, Long>>() // to the user and the expiry time
    val refreshTokens = mutableMapOf<String, Pair<User, Long>>() // to the user and the device id
    val flows = mutableMapOf<String, Flow>()

    val customers = listOf(
        CustomerSummary(1, "Müller GmbH", "K-10001", "info@mueller-gmbh.example", "+49 30 1234567", "Hauptstraße 1, 10115 Berlin", "Flottenkunde"),
        CustomerSummary(2, "Thomas Schmidt", "K-10002", "t.schmidt@example.org", "+49 89 7654321", "Lindenweg 5, 80331 München"),
        CustomerSummary(3, "Bäckerei Weber", "K-10003", "kontakt@baeckerei-weber.example", "+49 40 555123", "Marktplatz 3, 20095 Hamburg"),
        CustomerSummary(4, "Hof Huber", "K-10004", null, "+49 871 98765", "Dorfstraße 12, 84028 Landshut", "Landwirtschaft"),
    ).associateBy { it.id }
    val vehicles = listOf(
        VehicleSummary(1, "car", 1, null, null, "Volkswagen", "Golf VIII", "B-AB 1234", "WVWZZZCDZMW000001"),
        VehicleSummary(2, "van", 1, null, null, "Mercedes-Benz", "Sprinter 316 CDI", "B-MG 4711", "WDB9066331S000002"),
        VehicleSummary(3, "car", 2, null, null, "BMW", "320d Touring", "M-TS 2023", "WBA8E1C50HK000003"),
        VehicleSummary(4, "tractor", 4, null, null, "Fendt", "724 Vario", "LA-H 77", operatingHours = "3250", notes = "Frontlader"),
    ).associateBy { it.id }
    val vehicleNotes = mapOf(1L to listOf(
        VehicleNoteSummary(1, "Kunde meldet Quietschen beim Bremsen.", "2024-03-12T09:30:00Z", max.data),
        VehicleNoteSummary(2, "Winterreifen eingelagert, Regal R-7.", "2023-10-28T14:05:00Z", max.data)))
    val makers = mapOf("BOS" to ManufacturerSummary(1, "Bosch"), "MAN" to ManufacturerSummary(2, "Mann-Filter"))
    val parts = listOf(
        PartSummary(1, "BOS", "BOS-0986494524", "0 986 494 524", "Bremsbelagsatz vorne", "Scheibenbremsbeläge VA", exportUnitPrice = "54.90"),
        PartSummary(2, "BOS", "BOS-0242235666", "0 242 235 666", "Zündkerze Super Plus", "Zündkerze FR7DC+", exportUnitPrice = "6.40"),
        PartSummary(3, "MAN", "MAN-W71275", "W 712/75", "Ölfilter", "Ölfilter Anschraubfilter", exportUnitPrice = "8.95"),
        PartSummary(4, "MAN", "MAN-C271921", "C 27 192/1", "Luftfilter", "Luftfiltereinsatz", exportUnitPrice = "17.30"),
    ).map { it.copy(manufacturer = makers[it.brandCode]) }
    val items = listOf(
        InventoryItemSummary(1, "ART-0001", "Ölfilter W 712/75", "Stk", "4006381333931", "MAN", "Mann-Filter", "MAN-W71275", "W 712/75", "W 712/75"),
        InventoryItemSummary(2, "ART-0002", "Motoröl 5W-30", "L", "4008177071805", null, null, "OIL-5W30", null, null),
        InventoryItemSummary(3, "ART-0003", "Zündkerze Super Plus", "Stk", "4047024123457", "BOS", "Bosch", "BOS-0242235666", "0 242 235 666", "0 242 235 666"),
    ).associateBy { it.id }
    val locations = listOf(Loc(1, "A-01-01", "Regal A, Fach 1"), Loc(2, "A-01-02", "Regal A, Fach 2")).associateBy { it.id }
    val stocks = mutableMapOf((1L to 1L) to Stock(10.0), (2L to 1L) to Stock(20.0), (2L to 2L) to Stock(5.0), (3L to 2L) to Stock(2.0)) // by (item, location)
    /** An order item for the catalogue part [p]; without one, for the motor oil (inventory item 2). */
    fun oi(id: Long, p: PartSummary?, qty: String, unit: String, source: String, note: String? = null) =
        OrderItemSummary(id, p?.brandCode, p?.sku ?: "OIL-5W30", p?.partNumber, p?.name ?: "Motoröl 5W-30", null, qty, unit, source, note)
    val orders = listOf(
        Order(1, "AU-2024-0001", 1, 1, mutableListOf(
            OrderWorkStepSummary(11, "Ölwechsel", "Motoröl und Ölfilter wechseln", "open", 30, listOf(oi(101, parts[2], "1", "Stk", "stock"), oi(102, null, "4.5", "L", "stock"))),
            OrderWorkStepSummary(12, "Bremsen vorne erneuern", "Beläge vorne tauschen, Scheiben prüfen", "open", 60,
                listOf(oi(103, parts[0], "1", "Satz", "catalog", "nicht am Lager, bestellen")))),
            listOf(OrderCartSummary(21, "WK-0001", "open", listOf(oi(104, parts[1], "4", "Stk", "stock"))))),
        Order(2, "AU-2024-0002", 2, 3, mutableListOf(
            OrderWorkStepSummary(13, "Jahresinspektion", "Inspektion nach Herstellervorgabe", "open", 90, listOf(oi(105, parts[2], "1", "Stk", "stock"))))),
    ).associateBy { it.id }
    val pickLists = mutableListOf<PList>()
    val counts = mutableListOf<Count>()
    val synced = mutableMapOf<String, SyncResult>() // by operation id

    // --- plumbing
    class ApiError(val status: Int, override val message: String) : RuntimeException(message)
    /** A routed request: the route's groups [g], the query [q], the body and (outside auth/) the signed-in user. */
    inner class Call(val g: List<String>, val q: Map<String, String>, val body: String, val me: User?) {
        fun long(i: Int) = g[i].toLongOrNull() ?: fail(404, "Nicht gefunden.")
    }
    fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)
    fun need(ok: Boolean, message: String) { if (!ok) fail(422, message) }
    fun <T> T?.or404(message: String): T = this ?: fail(404, message)
    inline fun <reified T> Call.read(): T = json.decodeFromString(body.ifBlank { "{}" })
    inline fun <reified T> ok(value: T, status: Int = 200) = status to json.encodeToString(ApiEnvelope(value))
    /** The rows that page and per_page ask for, with meta (no links). */
    inline fun <T, reified P> Call.page(rows: List<T>, make: (List<T>, PageLinks?, PageMeta?) -> P, perPage: Int = 50): Resp {
        val per = (q["per_page"]?.toIntOrNull() ?: perPage).coerceIn(1, 100)
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return 200 to json.encodeToString(make(rows.drop((page - 1) * per).take(per), null, PageMeta(page, rows.size)))
    }

    /** Regexes over "METHOD path" to handlers; a route gives its path below api/v1/, with {} for one segment. */
    val routes = mutableListOf<Pair<Regex, Call.() -> Resp>>()
    fun on(route: String, handler: Call.() -> Resp) { routes += Regex(route.replace(" ", " api/v1/").replace("{}", "([^/]+)")) to handler }
    init { routes() }

    fun handle(ex: HttpExchange) {
        val (status, text) = try {
            val body = ex.requestBody.readBytes().decodeToString()
            val path = ex.requestURI.path.trim('/')
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { (it.split('=', limit = 2) + "").map { s -> URLDecoder.decode(s, Charsets.UTF_8) }.let { (k, v) -> k to v } }
            synchronized(this) {
                val me = if (path.startsWith("api/v1/auth/")) null else signedIn(ex.requestHeaders.getFirst("Authorization"))
                routes.firstNotNullOfOrNull { (re, handler) -> re.matchEntire("${ex.requestMethod} $path")?.let { handler(Call(it.groupValues.drop(1), query, body, me)) } }
                    ?: fail(404, "Nicht gefunden.")
            }
        } catch (e: Exception) {
            when (e) {
                is ApiError -> message(e.status, e.message)
                is IllegalArgumentException -> message(422, "Die Anfrage ist ungültig.") // bad JSON too
                else -> message(500, "Interner Serverfehler: ${e.message}")
            }
        }
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    fun message(status: Int, text: String) = status to buildJsonObject { put("message", text) }.toString()
    fun now() = System.currentTimeMillis()
    fun signedIn(header: String?): User {
        val token = header?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
        val (user, expiresAt) = token?.let(tokens::get) ?: fail(401, "Nicht angemeldet.")
        if (now() >= expiresAt) { tokens.remove(token); fail(401, "Die Sitzung ist abgelaufen.") }
        return user
    }

    // --- sign-in
    fun newToken(bytes: Int = 32) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
    fun session(user: User, deviceId: Long, status: Int = 200): Resp {
        val (token, refresh) = newToken() to newToken()
        tokens[token] = user to now() + lifetime() * 1000
        refreshTokens[refresh] = user to deviceId
        return ok(SessionData(token, refresh, user.data, deviceId), status)
    }
    fun userOrNull(identity: String) = listOf(max).firstOrNull { it.data.email.equals(identity.trim(), ignoreCase = true) }
    fun knownUser(identity: String) = userOrNull(identity) ?: fail(422, "Der Benutzer ist unbekannt.")
    fun signIn(identity: String, password: String) = userOrNull(identity)?.takeIf { password == Seed.PASSWORD } ?: fail(422, "Anmeldedaten sind ungültig.")
    /** Enrols a new device for [user] with an unused code of theirs, once [check] passes. */
    fun enrol(code: String, user: User, check: () -> Unit): Resp {
        val c = code.trim()
        val owner = codes[c] ?: fail(422, "Der Freigabecode ist ungültig.")
        need(c !in usedCodes, "Der Freigabecode wurde bereits verwendet.")
        need(owner == user, "Der Freigabecode gehört zu einem anderen Benutzer.")
        check()
        usedCodes += c
        return id().let { devices[it] = user; session(user, it, 201) }
    }
    fun ownDevice(id: Long, user: User) = id.takeIf { devices[it] == user } ?: fail(403, "Dieses Gerät ist für diesen Benutzer nicht freigegeben.")

    fun passkeyOptions(user: User, deviceId: Long?): Resp {
        val credential = user.passkey ?: fail(422, "Für diesen Benutzer ist kein Passkey hinterlegt.")
        val (challenge, flowToken) = newToken() to newToken(24)
        flows[flowToken] = Flow(user, challenge, deviceId, now() + 300_000)
        return ok(PasskeyOptionsData(buildJsonObject {
            put("challenge", challenge); put("rpId", Seed.RP_ID)
            putJsonArray("allowCredentials") { addJsonObject { put("type", "public-key"); put("id", credential) } }
            put("timeout", 60000); put("userVerification", "preferred")
        }, flowToken))
    }
    fun b64(text: String) = listOf(Base64.getUrlDecoder(), Base64.getDecoder()).firstNotNullOfOrNull { runCatching { it.decode(text.trim()) }.getOrNull() }
    // This checks the flow, the credential id, the clientData type and challenge, the rpIdHash
    // prefix and that some signature bytes are present. A WebAuthn relying party also checks the
    // origin and the authenticator flags, and verifies the signature against the credential's
    // public key; this stub holds no public key and does none of these.
    fun verify(user: User, deviceId: Long?, flowToken: String, id: String, clientData: String, authData: String, signature: String) {
        val flow = flows[flowToken]?.takeIf { it.user == user && it.deviceId == deviceId }
            ?: fail(422, "Die Passkey-Anfrage ist unbekannt oder wurde bereits verwendet.")
        need(now() <= flow.expiresAt, "Die Passkey-Anfrage ist abgelaufen.")
        need(id.trimEnd('=') == user.passkey, "Dieser Passkey ist nicht bekannt.")
        val client = b64(clientData)?.let { runCatching { json.parseToJsonElement(it.decodeToString()).jsonObject }.getOrNull() }
            ?: fail(422, "Die Passkey-Client-Daten sind ungültig.")
        need(client["type"]?.jsonPrimitive?.contentOrNull == "webauthn.get", "Die Passkey-Client-Daten haben den falschen Typ.")
        need(client["challenge"]?.jsonPrimitive?.contentOrNull?.trimEnd('=') == flow.challenge, "Die Passkey-Challenge stimmt nicht überein.")
        val auth = b64(authData) ?: fail(422, "Die Authenticator-Daten sind ungültig.")
        val rpHash = MessageDigest.getInstance("SHA-256").digest(Seed.RP_ID.toByteArray())
        need(auth.size >= 32 && auth.copyOf(32).contentEquals(rpHash), "Der Passkey gehört nicht zu dieser Anwendung.")
        need(b64(signature)?.isNotEmpty() == true, "Die Passkey-Signatur fehlt.")
        flows.remove(flowToken)
    }

    // --- views and rules
    fun round(d: Double) = BigDecimal.valueOf(d).setScale(3, RoundingMode.HALF_UP).toDouble()
    fun qty(d: Double): String = BigDecimal.valueOf(round(d)).stripTrailingZeros().toPlainString() // "2", "4.5"
    /** True if the search term is blank or one of the texts contains it, ignoring case. */
    fun matches(term: String?, vararg texts: String?) = term.isNullOrBlank() || texts.any { it?.contains(term.trim(), ignoreCase = true) == true }
    fun plate(s: String?) = s?.replace(Regex("[\\s-]"), "")

    fun customerRef(id: Long) = customers.getValue(id).let { CustomerReference(it.id, it.name, it.customerNumber) }
    fun orderRow(o: Order) = OrderSummary(o.id, o.number, o.status, customerRef(o.customerId))
    fun ordersOf(customerId: Long? = null, vehicleId: Long? = null) = orders.values.filter { it.customerId == customerId || it.vehicleId == vehicleId }
    fun customerRow(c: CustomerSummary) = c.copy(vehiclesCount = vehicles.values.count { it.customerId == c.id }, ordersCount = ordersOf(c.id).size)
    fun vehicleRow(v: VehicleSummary) = customers.getValue(v.customerId!!).let { c ->
        v.copy(customerName = c.name, customerNumber = c.customerNumber, ordersCount = ordersOf(vehicleId = v.id).size)
    }
    fun order(id: Long) = orders[id].or404("Auftrag nicht gefunden.")
    fun orderView(o: Order) = ok(OrderDetail(o.id, o.number, o.status, customerRef(o.customerId), vehicleRow(vehicles.getValue(o.vehicleId)), o.steps, o.carts))

    fun stock(itemId: Long, locId: Long) = stocks.getOrPut(itemId to locId) { Stock() }
    fun locView(locId: Long, itemId: Long) = locations.getValue(locId).let { loc ->
        stock(itemId, locId).run { InventoryLocationSummary(locId, loc.code, "HL", loc.label, quantity, reserved, round(quantity - reserved)) }
    }
    fun holding(itemId: Long) = locations.values.filter { stock(itemId, it.id).quantity > 0 }
    fun location(id: Long?) = locations[id] ?: fail(422, "Der Lagerplatz ist unbekannt.")
    fun scans(itemId: Long, value: String) = items.getValue(itemId).let { item ->
        value.trim().let { it.isNotEmpty() && (it == item.barcode || it.equals(item.code, true) || it.equals(item.sku, true)) }
    }

    fun pickRow(p: PList) = PickListSummary(p.id, p.publicId, p.order.id, p.status, p.assignedTo, PickListOrderSummary(p.order.id, p.order.number, p.order.status))
    fun pickView(p: PList, status: Int = 200) = pickRow(p).let { s ->
        ok(PickList(s.id, s.publicId, s.orderId, s.status, s.assignedTo, s.order, p.items.map { i ->
            PickListItem(i.id, i.orderItemId, i.itemId, i.locId, i.type, qty(i.requested), qty(i.reserved), qty(i.picked), qty(i.missing), i.status,
                items[i.itemId], i.reservations.map { StockReservation(it.id, i.itemId!!, it.locId, qty(it.quantity), "active", locView(it.locId, i.itemId)) })
        }), status)
    }
    fun pickList(publicId: String) = pickLists.firstOrNull { it.publicId == publicId }.or404("Kommissionierliste nicht gefunden.")
    fun reserve(i: PItem) {
        var left = i.requested
        for (loc in holding(i.itemId!!)) {
            val s = stock(i.itemId, loc.id)
            val take = minOf(left, round(s.quantity - s.reserved))
            if (take <= 0) continue
            s.reserved = round(s.reserved + take)
            left = round(left - take)
            i.reservations += Res(id(), loc.id, take)
            if (i.locId == null) i.locId = loc.id
            if (left <= 0) break
        }
        i.reserved = round(i.requested - left)
        i.missing = left
        i.status = when { left <= 0 -> "reserved"; i.reserved > 0 -> "partially_reserved"; else -> "missing" }
    }

    fun countView(c: Count, status: Int = 200) = ok(InventoryCount(c.id, c.publicId, c.status, 1, c.locId, c.notes, c.lines.map {
        InventoryCountLine(it.id, it.itemId, it.locId, qty(it.expected), it.counted?.let(::qty), it.difference?.let(::qty), it.note, items[it.itemId], locView(it.locId, it.itemId))
    }), status)
    fun count(publicId: String) = counts.firstOrNull { it.publicId == publicId }.or404("Inventur nicht gefunden.")
    fun isOpen(c: Count) = c.status == "open" || c.status == "in_progress"

    fun movement(type: String, r: InventoryMovementRequest): Resp {
        need(r.inventoryItemId in items, "Das Material ist unbekannt.")
        need(r.quantity > 0, "Die Menge muss größer als 0 sein.")
        val (from, to) = when (type) {
            "receive" -> null to location(r.storageLocationId ?: r.destinationLocationId)
            "issue" -> location(r.storageLocationId ?: r.sourceLocationId) to null
            else -> location(r.sourceLocationId) to location(r.destinationLocationId)
        }
        need(from == null || from != to, "Quell- und Ziellagerplatz müssen verschieden sein.")
        from?.let { stock(r.inventoryItemId, it.id) }?.run {
            need(quantity - reserved + 1e-9 >= r.quantity, "Nicht genügend Bestand verfügbar.")
            quantity = round(quantity - r.quantity)
        }
        to?.let { stock(r.inventoryItemId, it.id) }?.run { quantity = round(quantity + r.quantity) }
        return ok(InventoryMovement(id(), type, r.inventoryItemId, from?.id, to?.id, qty(r.quantity), Instant.now().toString()), 201)
    }
}

/** The handlers of every WorkshopApi call; they see the Call (g, q, me, read) and the Backend. */
private fun Backend.routes() {
    on("POST auth/enroll") {
        val r = read<EnrollmentRequest>()
        enrol(r.enrollmentCode, userOrNull(r.identity) ?: fail(422, "Anmeldedaten sind ungültig.")) { signIn(r.identity, r.password) }
    }
    on("POST auth/token") {
        val r = read<LoginRequest>()
        val user = signIn(r.identity, r.password)
        session(user, ownDevice(r.deviceId, user))
    }
    on("POST auth/refresh") {
        val (user, deviceId) = refreshTokens.remove(read<RefreshRequest>().refreshToken) ?: fail(401, "Das Aktualisierungstoken ist ungültig.")
        session(user, deviceId)
    }
    on("POST auth/passkey/options") { passkeyOptions(knownUser(read<PasskeyOptionsRequest>().identity), null) }
    on("POST auth/passkey/login/options") {
        val r = read<PasskeyLoginOptionsRequest>()
        val user = knownUser(r.identity)
        passkeyOptions(user, ownDevice(r.deviceId, user))
    }
    on("POST auth/enroll/passkey") {
        val r = read<PasskeyEnrollmentRequest>()
        val user = knownUser(r.identity)
        enrol(r.enrollmentCode, user) { verify(user, null, r.flowToken, r.id, r.clientDataJSON, r.authenticatorData, r.signature) }
    }
    on("POST auth/passkey/login") {
        val r = read<PasskeyLoginRequest>()
        val user = knownUser(r.identity)
        verify(user, ownDevice(r.deviceId, user), r.flowToken, r.id, r.clientDataJSON, r.authenticatorData, r.signature)
        session(user, r.deviceId)
    }
    on("GET me") { ok(me!!.data) }

    on("GET customers") { page(customers.values.filter { matches(q["search"], it.name, it.customerNumber, it.email, it.phone) }.map(::customerRow), ::CustomerPage) }
    on("GET customers/{}") {
        val c = customers[long(0)].or404("Kunde nicht gefunden.")
        ok(customerRow(c).copy(vehicles = vehicles.values.filter { it.customerId == c.id }.map(::vehicleRow), orders = ordersOf(c.id).map(::orderRow)))
    }
    on("GET vehicles") {
        val term = q["search"]
        page(vehicles.values.map(::vehicleRow).filter {
            matches(term, it.registration, it.vin, it.manufacturer, it.model, it.customerName, it.customerNumber) || matches(plate(term), plate(it.registration))
        }, ::VehiclePage)
    }
    on("GET vehicles/{}") {
        val v = vehicles[long(0)].or404("Fahrzeug nicht gefunden.")
        ok(vehicleRow(v).copy(customer = customerRef(v.customerId!!), notesHistory = vehicleNotes[v.id].orEmpty(), orders = ordersOf(vehicleId = v.id).map(::orderRow)))
    }
    on("GET parts") {
        val brand = q["brand_code"]?.trim()
        page(parts.filter { matches(q["search"], it.name, it.sku, it.partNumber, it.description) && (brand.isNullOrEmpty() || it.brandCode == brand) }, ::PartPage)
    }

    on("GET orders") { page(orders.values.map(::orderRow), ::OrderPage) }
    on("GET orders/{}") { orderView(order(long(0))) }
    on("POST orders/{}/work-steps/{}/(start|finish)") {
        val o = order(long(0))
        val n = o.steps.indexOfFirst { it.id == g[1].toLongOrNull() }
        val step = o.steps.getOrNull(n).or404("Arbeitsschritt nicht gefunden.")
        val start = g[2] == "start"
        need(step.status != "done", "Arbeitsschritt ist bereits abgeschlossen.")
        need(!start || step.status == "open", "Arbeitsschritt ist bereits gestartet.")
        need(start || step.status == "in_progress", "Arbeitsschritt ist nicht gestartet.")
        o.steps[n] = step.copy(status = if (start) "in_progress" else "done")
        if (o.status == "open") o.status = "in_progress"
        orderView(o)
    }

    on("GET inventory/(receive|issue|transfer)/lookup") {
        val value = q["scan_value"]?.takeIf { it.isNotBlank() } ?: fail(422, "Bitte einen Code scannen oder eingeben.")
        val item = items.values.firstOrNull { scans(it.id, value) }.or404("Kein Material zu diesem Code gefunden.")
        ok(InventoryLookup(item, (if (g[0] == "receive") locations.values.toList() else holding(item.id)).map { locView(it.id, item.id) }))
    }
    on("POST inventory/(receive|issue|transfer)") { movement(g[0], read()) }

    on("GET inventory/pick-lists") {
        page(pickLists.asReversed().filter { q["status"].isNullOrBlank() || it.status == q["status"] }.map(::pickRow), ::PickListPage, 25)
    }
    on("POST inventory/pick-lists/orders/{}") {
        val o = order(long(0))
        val lines = (o.steps.flatMap { it.items } + o.carts.flatMap { it.items }).distinctBy { it.id }.map { oi ->
            val item = items.values.firstOrNull { (it.sku != null && it.sku.equals(oi.sku, true)) || (it.partNumber != null && it.partNumber == oi.partNumber) }
            Backend.PItem(id(), oi.id, item?.id, oi.quantity?.toDoubleOrNull() ?: 1.0)
        }
        need(lines.isNotEmpty(), "Der Auftrag enthält kein Material.")
        pickView(Backend.PList(id(), "PL-%04d".format(pickLists.size + 1), o, lines).also { pickLists += it }, 201)
    }
    on("GET inventory/pick-lists/{}") { pickView(pickList(g[0])) }
    on("POST inventory/pick-lists/{}/reserve") {
        val p = pickList(g[0])
        need(p.status == "open", "Die Kommissionierliste wurde bereits reserviert.")
        p.items.filter { it.type == "stock" }.forEach(::reserve)
        p.status = "reserved"
        pickView(p)
    }
    on("POST inventory/pick-lists/{}/items/{}/(scan|pick)") {
        val p = pickList(g[0])
        val itemId = long(1)
        need(p.status == "reserved", "Die Kommissionierliste ist nicht reserviert.")
        val i = p.items.firstOrNull { it.id == itemId }.or404("Position nicht gefunden.")
        need(i.type == "stock", "Bestellware kann erst nach dem Wareneingang gepickt werden.")
        val amount = if (g[2] == "scan") {
            need(scans(i.itemId!!, read<ScanRequest>().value), "Der gescannte Code passt nicht zu diesem Material.")
            need(i.picked < i.requested, "Die Position ist bereits vollständig gepickt.")
            minOf(1.0, i.requested - i.picked)
        } else read<PickQuantityRequest>().quantity.also {
            need(it > 0, "Die Menge muss größer als 0 sein.")
            need(i.picked + it <= i.requested + 1e-9, "Die Menge übersteigt die angeforderte Menge.")
        }
        i.picked = round(i.picked + amount)
        if (i.picked >= i.requested) i.status = "picked"
        if (p.items.all { it.type != "stock" || it.status == "picked" }) p.status = "picked"
        pickView(p)
    }

    // The count list is {"data": [...]} like an envelope.
    on("GET inventory/counts") { ok(counts.reversed().map { InventoryCountSummary(it.id, it.publicId, it.status, 1, it.locId, it.notes) }) }
    on("POST inventory/counts") {
        val r = read<CreateInventoryCountRequest>()
        need(r.warehouseId == null || r.warehouseId == 1L, "Das Lager ist unbekannt.")
        val lines = (if (r.storageLocationId != null) listOf(location(r.storageLocationId)) else locations.values).flatMap { loc ->
            items.keys.mapNotNull { item -> stock(item, loc.id).quantity.takeIf { it > 0 }?.let { Backend.Line(id(), item, loc.id, it) } }
        }
        countView(Backend.Count(id(), "IC-%04d".format(counts.size + 1), r.storageLocationId, r.notes, lines).also { counts += it }, 201)
    }
    on("GET inventory/counts/{}") { countView(count(g[0])) }
    on("POST inventory/counts/{}/lines/{}/scan") {
        val c = count(g[0])
        val line = c.lines.firstOrNull { it.id == g[1].toLongOrNull() }.or404("Zählposition nicht gefunden.")
        need(isOpen(c), "Die Inventur ist nicht mehr offen.")
        need(scans(line.itemId, read<ScanRequest>().value), "Der gescannte Code passt nicht zu diesem Material.")
        line.counted = round((line.counted ?: 0.0) + 1)
        c.status = "in_progress"
        countView(c)
    }
    on("PATCH inventory/counts/{}/submit") {
        val c = count(g[0])
        val r = read<SubmitInventoryCountRequest>()
        need(isOpen(c), "Die Inventur wurde bereits abgegeben.")
        val inputs = r.lines.mapKeys { (key, _) -> c.lines.firstOrNull { it.id.toString() == key.trim() } ?: fail(422, "Unbekannte Zählposition: $key") }
        need(inputs.values.all { it.countedQuantity >= 0 }, "Zählmengen dürfen nicht negativ sein.")
        c.lines.firstOrNull { it !in inputs && it.counted == null }?.let { fail(422, "Für Zählposition ${it.id} fehlt die Zählmenge.") }
        inputs.forEach { (line, input) -> line.counted = round(input.countedQuantity); input.note?.let { line.note = it } }
        c.lines.forEach { it.difference = round(it.counted!! - it.expected) }
        c.status = "submitted"
        countView(c)
    }
    on("POST inventory/counts/{}/apply") {
        val c = count(g[0])
        need(c.status == "submitted", "Nur abgegebene Inventuren können gebucht werden.")
        c.lines.forEach { stock(it.itemId, it.locId).quantity = it.counted!! }
        c.status = "applied"
        countView(c)
    }

    on("POST sync/operations") { // answered once per operation id; a repeat gets the stored result
        val r = read<SyncRequest>()
        val pick = pickLists.firstOrNull { it.publicId == r.resourceId }
        val (code, message) = when {
            devices[r.deviceId] != me -> "device_mismatch" to "Das Gerät gehört nicht zu diesem Benutzer."
            r.resourceType != "pick_list" -> "unsupported_resource" to "Dieser Ressourcentyp wird nicht unterstützt."
            pick == null -> "not_found" to "Die Kommissionierliste wurde nicht gefunden."
            else -> null to null
        }
        ok(synced.getOrPut(r.operationId) {
            val assignee = r.payload["assigned_to"] as? JsonPrimitive // null, or a number (also as text)
            if (code == null && assignee != null && (assignee is JsonNull || assignee.longOrNull != null)) pick!!.assignedTo = assignee.longOrNull
            SyncResult(r.operationId, if (code == null) "applied" else "conflict", code, message, Instant.now().toString())
        })
    }
}

/** Starts the stand-in on port args[0] (default 8080); args[1] or -Dwerkstatt.tokenLifetimeSeconds sets the token lifetime. */
fun main(args: Array<String>) {
    val server = WorkshopServer(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    (args.getOrNull(1) ?: System.getProperty("werkstatt.tokenLifetimeSeconds"))?.toLongOrNull()?.let { server.tokenLifetimeSeconds = it }
    println("Workshop stand-in at ${server.start().baseUrl} (tokens last ${server.tokenLifetimeSeconds} s): ${Seed.EMAIL} / ${Seed.PASSWORD}, " +
        "codes ${Seed.ENROLLMENT_CODE} and ${Seed.SECOND_ENROLLMENT_CODE}, passkey ${Seed.PASSKEY_CREDENTIAL_ID} for ${Seed.RP_ID}")
    Thread.currentThread().join()
}
