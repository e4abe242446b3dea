package de.lanrerex.werkstatt

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The launcher activity: restores a stored session, then shows sign-in or home.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as WorkshopApplication
        setContent {
            MaterialTheme {
                Surface { WorkshopApp(application) }
            }
        }
    }
}

@Composable
fun WorkshopApp(application: WorkshopApplication) {
    val sessions = application.container.sessions
    val authenticated by sessions.authenticated.collectAsState()
    var restored by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        sessions.restore()
        restored = true
    }
    when {
        !restored -> Text("Sitzung wird geprüft …", modifier = Modifier.padding(16.dp))
        authenticated -> HomeScreen(application)
        else -> SignInScreen(application)
    }
}

enum class Area(val title: String) {
    CUSTOMERS("Kunden & Fahrzeuge"),
    PARTS("Teile"),
    ORDERS("Aufträge"),
    STOCK("Lager"),
    PICK_LISTS("Kommissionierung"),
    COUNTS("Inventur"),
}

@Composable
fun HomeScreen(application: WorkshopApplication) {
    var area by remember { mutableStateOf<Area?>(null) }
    // A pick list created from an order opens in the pick-list area.
    var pickListId by remember { mutableStateOf<String?>(null) }
    val back = { area = null; pickListId = null }
    when (area) {
        null -> Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Werkstatt", style = MaterialTheme.typography.headlineSmall)
            Area.entries.forEach {
                Button(onClick = { area = it }, modifier = Modifier.fillMaxWidth()) { Text(it.title) }
            }
            Button(onClick = { application.container.sessions.clear() }, modifier = Modifier.fillMaxWidth()) {
                Text("Abmelden")
            }
        }
        Area.CUSTOMERS -> CustomersScreen(application, back)
        Area.PARTS -> PartsScreen(application, back)
        Area.ORDERS -> OrdersScreen(application, back) {
            pickListId = it.publicId
            area = Area.PICK_LISTS
        }
        Area.STOCK -> StockScreen(application, back)
        Area.PICK_LISTS -> PickListsScreen(application, back, pickListId)
        Area.COUNTS -> CountsScreen(application, back)
    }
}

/**
 * The top of every area: back to home, and the area's title.
 */
@Composable
fun AreaHeader(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(onClick = onBack) { Text("Zurück") }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * A list as every screen of the app shows one: keyed by the item's id, one content type for all.
 */
@Composable
fun <T : Any> ItemList(items: List<T>, key: (T) -> Any, row: @Composable (T) -> Unit) {
    // IndexedKey answers Any?, and items takes keys as Any: every key here comes from key(), never null.
    @Suppress("UNCHECKED_CAST")
    val keyOf = IndexedKey({ key(it as T) }, items) as (Int) -> Any
    LazyColumn(modifier = Modifier.padding(horizontal = 8.dp)) {
        items(items.size, key = keyOf, contentType = IndexedContentType(NullContentType, items)) { row(items[it]) }
    }
}

/**
 * Runs a call the way PickListItemContent does: busy while it runs, the error cleared first and
 * set from readableError's text when the call fails.
 */
fun CoroutineScope.load(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    fallback: String,
    block: suspend () -> Unit,
) = launch {
    busy.value = true
    error.value = null
    try {
        block()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error.value = exception.credentialErrorMessage(fallback)
    }
    busy.value = false
}

/**
 * The error of the last call, if any.
 */
@Composable
fun ErrorText(error: MutableState<String?>) {
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
}

/** The given parts that are present, joined with " · ". */
internal fun line(vararg parts: Any?) = parts.filterNotNull().joinToString(" · ")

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
