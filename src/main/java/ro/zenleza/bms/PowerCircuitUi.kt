/*
 * Builds the factory input/output test screen and a contactor status card with Jetpack Compose.
 * FactoryIoPanel works out data freshness once from io.fresh(now, online). It then draws one
 * IoChannelRow per input and per auxiliary output, and ends with PowerCircuitCard. Rows and
 * contactor tiles show a known state only when that freshness check passes; otherwise they show a
 * dash or a question icon. Tests run only through the callbacks passed in, and each button is
 * enabled by channel.canTest. All the composables share the file-private colour constants below.
 */
package ro.zenleza.bms

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dark palette shared by every composable in this file; the mint, blue and gold shades mark the
 * positive, negative and precharge contactors.
 */
private val IoPanel = Color(0xFF121C2A)
private val IoLine = Color(0xFF283748)
private val IoMuted = Color(0xFF8E9FB4)
private val IoMint = Color(0xFF6BE6BD)
private val IoGold = Color(0xFFF1C379)
private val IoBlue = Color(0xFF87B8FF)

@Composable
fun PowerCircuitCard(io: IoDetails, now: Long, online: Boolean) {
    // The card reads LIVE only when the data is fresh and all three contactor states are non-null,
    // so one missing contactor shows NECONFIRMAT even with fresh data.
    val fresh = io.fresh(now, online)
    val available = fresh && io.positive != null && io.negative != null && io.precharge != null
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = IoPanel,
        border = BorderStroke(1.dp, IoLine.copy(alpha = .55f)),
    ) {
        Column(
            Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Contactori",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                // The pill colour follows the same flag as its text: mint for LIVE, muted for
                // NECONFIRMAT.
                StatePill(
                    if (available) "LIVE" else "NECONFIRMAT",
                    if (available) IoMint else IoMuted,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile gets io.displayedState rather than the raw value, and weight(1f) gives
                // the three tiles equal thirds of the row.
                ContactorTile(
                    "Pozitiv", "+", io.displayedState(io.positive, now, online),
                    IoMint, Modifier.weight(1f),
                )
                ContactorTile(
                    "Negativ", "−", io.displayedState(io.negative, now, online),
                    IoBlue, Modifier.weight(1f),
                )
                ContactorTile(
                    "Preîncărcare", "R", io.displayedState(io.precharge, now, online),
                    IoGold, Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun ContactorTile(
    label: String,
    symbol: String,
    closed: Boolean?,
    activeColor: Color,
    modifier: Modifier,
) {
    // Both false and null animate to the muted colour, so only a confirmed closed contactor takes
    // its accent colour.
    val color by animateColorAsState(
        if (closed == true) activeColor else IoMuted,
        label = "contactorColor",
    )
    // The switch blade lies flat when closed; otherwise its free end rises by 25% of the canvas
    // height. On a 32dp canvas it moves from 0.72h (about 23dp down) to 0.47h (about 15dp down).
    val arm by animateFloatAsState(
        if (closed == true) 0f else .25f,
        label = "contactorArm",
    )
    // The dash for null is also the text shown under the icon, so an unknown contactor never reads
    // as OFF.
    val stateText = when (closed) {
        true -> "ON"
        false -> "OFF"
        null -> "—"
    }
    Column(
        modifier = modifier
            .background(
                Brush.verticalGradient(
                    listOf(color.copy(alpha = .1f), Color(0xFF0D1521)),
                ),
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 4.dp, vertical = 5.dp)
            .semantics(mergeDescendants = true) {
                // For null, the spoken description says "stare neconfirmată" instead of reading
                // out the dash glyph; mergeDescendants makes the tile one accessibility node.
                contentDescription = "$label: " +
                    (if (closed == null) "stare neconfirmată" else stateText)
            },
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Unknown state draws a question icon; a known state draws the switch symbol, which stays
        // muted when open.
        Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            if (closed == null) {
                Icon(
                    Icons.Outlined.HelpOutline,
                    contentDescription = null,
                    tint = IoMuted,
                    modifier = Modifier.size(30.dp),
                )
            } else Canvas(Modifier.size(32.dp)) {
                val w = size.width
                val h = size.height
                val stroke = 2.5.dp.toPx()
                // These two calls draw the terminal posts, from 72% to 86% of the height, at 20%
                // and 80% of the width.
                drawLine(color, Offset(w * .2f, h * .72f), Offset(w * .2f, h * .86f), stroke, StrokeCap.Round)
                drawLine(color, Offset(w * .8f, h * .72f), Offset(w * .8f, h * .86f), stroke, StrokeCap.Round)
                // The blade starts at the left terminal. With arm at 0 it ends exactly on the
                // right terminal, which draws as closed.
                drawLine(color, Offset(w * .2f, h * .72f), Offset(w * .8f, h * (.72f - arm)), stroke, StrokeCap.Round)
                // Dots mark the two contact points at the top of the posts.
                drawCircle(color, 3.dp.toPx(), Offset(w * .2f, h * .72f))
                drawCircle(color, 3.dp.toPx(), Offset(w * .8f, h * .72f))
            }
            // The polarity symbol sits at the top centre, and only when the state is known, so it
            // never overlaps the question icon.
            if (closed != null) {
                Text(
                    symbol,
                    modifier = Modifier.align(Alignment.TopCenter),
                    color = color,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // maxLines 2 lets the long "Preîncărcare" label wrap inside a third-width tile.
        Text(label, color = IoMuted, fontSize = 10.sp, textAlign = TextAlign.Center, maxLines = 2)
        Text(stateText, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun StatePill(text: String, color: Color) {
    // The pill background is the text colour at 10% alpha, so a single colour argument styles
    // both.
    Text(
        text,
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(color.copy(alpha = .1f), RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 4.dp),
    )
}

@Composable
fun FactoryIoPanel(
    io: IoDetails,
    now: Long,
    online: Boolean,
    busy: Boolean,
    inputTest: (IoChannel) -> Unit,
    outputTest: (IoChannel, Boolean) -> Unit,
) {
    // Freshness is computed once and handed to every row, so all rows and the card agree on
    // whether the data is current.
    val fresh = io.fresh(now, online)
    Column(
        Modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Test intrări / ieșiri", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // These counts are fixed text; they are not computed from io.inputs or io.outputs.
        Text(
            "9 intrări · 5 relee auxiliare · 3 contactori",
            color = IoMuted,
            fontSize = 12.sp,
        )
        Text(
            "Teste individuale, cu confirmare. Pot acționa funcțiile și echipamentele conectate.",
            color = IoGold,
            fontSize = 12.sp,
        )

        Text("INTRĂRI", color = IoMuted, fontSize = 11.sp, letterSpacing = 1.3.sp)
        io.inputs.forEach {
            // Input rows pass only test; on and off keep their no-op defaults.
            IoChannelRow(it, input = true, fresh = fresh, busy = busy, test = { inputTest(it) })
        }
        Text(
            "IEȘIRI AUXILIARE",
            color = IoMuted,
            fontSize = 11.sp,
            letterSpacing = 1.3.sp,
        )
        io.outputs.forEach {
            // Output rows bind the same channel to both buttons, and the Boolean tells the caller
            // which level to drive.
            IoChannelRow(
                it, input = false, fresh = fresh, busy = busy,
                on = { outputTest(it, true) },
                off = { outputTest(it, false) },
            )
        }

        PowerCircuitCard(io, now, online)
    }
}

@Composable
private fun IoChannelRow(
    channel: IoChannel,
    input: Boolean,
    fresh: Boolean,
    busy: Boolean,
    on: () -> Unit = {},
    off: () -> Unit = {},
    test: () -> Unit = {},
) {
    val state = channel.state
    // Stale data is displayed as unknown. The raw state is still used below to choose the hint
    // text.
    val displayedState = if (fresh) state else null
    // One flag enables every button in the row; the rule lives in IoChannel.canTest.
    val canTest = channel.canTest(input, fresh, busy)
    Surface(shape = RoundedCornerShape(10.dp), color = IoPanel) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(channel.label, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    StatePill(
                        when (displayedState) {
                            true -> "ON"
                            false -> "OFF"
                            null -> "—"
                        },
                        if (displayedState == true) IoMint else IoMuted,
                    )
                }
                // Worked cases for the hint below. Stale data or a null state shows "Stare
                // neconfirmată". Fresh data with a null functionCode shows "Configurație
                // necunoscută". functionCode 3 with testAllowed false shows "Protejat · doar
                // citire". functionCode 0, or a channel with testAllowed true, shows no hint.
                Text(channel.functionLabel, color = IoMuted, fontSize = 11.sp)
                // Testable channels with a known state need no hint line.
                if (!(fresh && state != null && channel.functionCode != null &&
                    (channel.testAllowed || channel.functionCode == 0))
                ) Text(
                    if (fresh && state != null)
                        if (channel.functionCode == null) "Configurație necunoscută"
                        else "Protejat · doar citire"
                    else "Stare neconfirmată",
                    color = IoMuted,
                    fontSize = 10.sp,
                )
            }
            // An input row gets a single sensor button. An output row gets OFF before ON, and all
            // of them are enabled or disabled together.
            if (input) {
                TextButton(
                    onClick = test,
                    enabled = canTest,
                    contentPadding = PaddingValues(horizontal = 10.dp),
                ) {
                    Icon(
                        Icons.Outlined.Sensors,
                        contentDescription = "Testează",
                        modifier = Modifier.size(25.dp),
                    )
                }
            } else {
                // OFF comes first, so it is the leftmost action on each output row.
                TextButton(
                    onClick = off,
                    enabled = canTest,
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { Text("OFF") }
                TextButton(
                    onClick = on,
                    enabled = canTest,
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { Text("ON") }
            }
        }
    }
}
