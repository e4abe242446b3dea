package de.lanrerex.werkstatt

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lanrerex.werkstatt.CustomerVehicleKind.CUSTOMERS
import de.lanrerex.werkstatt.CustomerVehicleKind.VEHICLES
import de.lanrerex.werkstatt.api.CustomerSummary
import de.lanrerex.werkstatt.api.VehicleSummary

/** The given parts that are present, joined with " · ". */
internal fun line(vararg parts: Any?) = parts.filterNotNull().joinToString(" · ")

/** Manufacturer and model of a vehicle. */
internal fun VehicleSummary.makeModel() = listOfNotNull(manufacturer, model).joinToString(" ")

/** A single-line text field with its label, bound to value. */
@Composable
internal fun Field(label: String, value: MutableState<String>, modifier: Modifier = Modifier) =
    OutlinedTextField(value.value, { value.value = it }, modifier, label = { Text(label) }, singleLine = true)

/** A list row: a title and the lines that are present; clickable where onClick is given. */
@Composable
internal fun ListRow(title: String?, vararg lines: String?, onClick: (() -> Unit)? = null) = Column(
    Modifier.fillMaxWidth().then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)).padding(8.dp),
) {
    Heading(title)
    lines.filterNotNull().forEach { Text(it) }
}

/** One opened record: a button back to the list above its scrolling lines. */
@Composable
internal fun Details(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.padding(8.dp).verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(4.dp),
) {
    Button(onClick = onClose) { Text("Zur Liste") }
    content()
}

@Composable
internal fun Heading(text: String?) = Text(text.orEmpty(), style = MaterialTheme.typography.titleMedium)

/** One "label: value" line per field. */
@Composable
internal fun Fields(vararg fields: Pair<String, Any?>) = fields.forEach { (label, value) -> Text("$label: ${value ?: ""}") }

@Composable
fun CustomersScreen(application: WorkshopApplication, onBack: () -> Unit) {
    val api = application.container.api
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    var kind by remember { mutableStateOf(CUSTOMERS) }
    var customers by remember { mutableStateOf(emptyList<CustomerSummary>()) }
    var vehicles by remember { mutableStateOf(emptyList<VehicleSummary>()) }
    var customer by remember { mutableStateOf<CustomerSummary?>(null) }
    var vehicle by remember { mutableStateOf<VehicleSummary?>(null) }
    fun find() = scope.load(busy, error, "Die Suche ist fehlgeschlagen.") {
        val term = search.value.trim().ifEmpty { null }
        when (kind) {
            CUSTOMERS -> customers = api.customers(term).data
            VEHICLES -> vehicles = api.vehicles(term).data
        }
    }
    fun open(block: suspend () -> Unit) = scope.load(busy, error, "Der Eintrag konnte nicht geladen werden.", block)
    LaunchedEffect(kind) {
        search.value = ""
        customer = null
        vehicle = null
        find()
    }
    Column {
        AreaHeader("Kunden & Fahrzeuge", onBack)
        Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomerVehicleKind.entries.forEach {
                val label = when (it) { CUSTOMERS -> "Kunden"; VEHICLES -> "Fahrzeuge" }
                FilterChip(selected = it == kind, onClick = { kind = it }, label = { Text(label) })
            }
        }
        ErrorText(error)
        val c = customer
        val v = vehicle
        when {
            c != null -> Details({ customer = null }) {
                Heading(c.name)
                Fields("Kundennummer" to c.customerNumber, "E-Mail" to c.email, "Telefon" to c.phone,
                    "Adresse" to c.address, "Notizen" to c.notes)
                Heading("Fahrzeuge")
                c.vehicles.forEach { Text(line(it.registration, it.makeModel())) }
                Heading("Aufträge")
                c.orders.forEach { Text(line(it.number, "Status: ${it.status}")) }
            }
            v != null -> Details({ vehicle = null }) {
                Heading(v.registration)
                Fields("Fahrzeug" to v.makeModel(), "FIN" to v.vin, "Betriebsstunden" to v.operatingHours, "Notizen" to v.notes,
                    "Kunde" to line(v.customer?.customerNumber, v.customer?.name ?: v.customerName))
                Heading("Notizverlauf")
                v.notesHistory.forEach { Text("${it.body} (${line(it.createdAt, it.user?.name)})") }
                Heading("Aufträge")
                v.orders.forEach { Text(line(it.number, "Status: ${it.status}")) }
            }
            else -> {
                Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field("Suche", search, Modifier.weight(1f))
                    Button(onClick = { find() }, enabled = !busy.value) { Text("Suchen") }
                }
                when (kind) {
                    CUSTOMERS -> ItemList(customers, { it.id }) {
                        ListRow(it.name, line(it.customerNumber, "${it.vehiclesCount} Fahrzeuge")) {
                            open { customer = api.customer(it.id).data }
                        }
                    }
                    VEHICLES -> ItemList(vehicles, { it.id }) {
                        ListRow(it.registration, it.makeModel(), it.customerName) {
                            open { vehicle = api.vehicle(it.id).data }
                        }
                    }
                }
            }
        }
    }
}
