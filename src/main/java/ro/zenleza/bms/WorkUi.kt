package ro.zenleza.bms

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

val workBg = Color(0xFF090E17)
val workPanel = Color(0xFF121C2A)
val workMuted = Color(0xFF8E9FB4)
val workMint = Color(0xFF6BE6BD)
val workGold = Color(0xFFF1C379)
private val workLine = Color(0xFF283748)

/** A field as trimmed text; missing and JSON null give "". */
fun clean(json: JSONObject, key: String): String = if (json.isNull(key)) "" else json.optString(key).trim()

/** The objects of an array field; a missing array gives none. */
fun rows(json: JSONObject, key: String): List<JSONObject> =
    json.optJSONArray(key)?.let { array -> List(array.length()) { array.optJSONObject(it) }.filterNotNull() }.orEmpty()

@Composable
fun WorkCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), color = workPanel, border = BorderStroke(1.dp, workLine)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun OrderItem(row: JSONObject) {
    WorkCard {
        Text(clean(row, "name"), fontSize = 15.sp)
        Text(listOf(clean(row, "serial"), "× ${row.optInt("quantity", 1)}").filter(String::isNotBlank).joinToString(" · "), color = workMuted, fontSize = 12.sp)
    }
}

/** The service work routes of WorkState: device, claim, orders, order, handover. */
@Composable
fun WorkScreen(model: MobileState) {
}
