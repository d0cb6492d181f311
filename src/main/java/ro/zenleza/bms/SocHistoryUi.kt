/*
 * Shows a full-screen state-of-charge history chart for a MobileState model, with an interval
 * selector, an orientation toggle and touch inspection of single points. SocHistoryScreen switches
 * the activity to sensor orientation and hides the system bars while it is composed, then restores
 * them on dispose. It reads socHistory, socLoading, socError and socMinutes from the model and
 * calls loadSoc or closeSoc. SocPlot maps timestamps to x and SOC percent to y over a plot area
 * with fixed margins. Taps and drags store a target timestamp, and the point
 * SocHistoryPolicy.nearest returns for it is drawn as the selection.
 */
package ro.zenleza.bms

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Walks down the ContextWrapper chain until it reaches an Activity. Returns null when no Activity
 * is found, and then the orientation and system-bar handling below does nothing.
 */
private fun chartActivity(context: Context): Activity? =
    when (context) {
        is Activity -> context
        is ContextWrapper -> chartActivity(context.baseContext)
        else -> null
    }

/** Ecran full-screen pentru graficul SOC. Prezentarea este dreptunghiulară și
 * non-editable pe axe; gesturile sunt doar inspecție temporară. */
@Composable
fun SocHistoryScreen(model: MobileState) {
    val activity = chartActivity(LocalContext.current)
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The previous orientation, bar behavior and insets are captured before anything is changed,
    // so onDispose can put them back. Because the effect is keyed on activity, a new activity
    // first runs the old dispose and then the effect again.
    DisposableEffect(activity) {
        val previousOrientation = activity?.requestedOrientation
        val window = activity?.window
        // Insets are read before the bars are hidden. onDispose uses them to show again only the
        // bars that were visible on entry.
        val previousInsets = window?.let { ViewCompat.getRootWindowInsets(it.decorView) }
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        val previousBehavior = controller?.systemBarsBehavior
        // Orientarea urmează senzorul; butonul dedicat o fixează apoi explicit.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        // With transient bars, a swipe shows the bars briefly without leaving the hidden state.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            // previousOrientation is null only when there is no activity, so the orientation is
            // restored whenever it was changed.
            previousOrientation?.let { activity?.requestedOrientation = it }
            previousBehavior?.let { controller?.systemBarsBehavior = it }
            // `!= false` treats missing insets as visible. When no root insets were available,
            // both bar types are shown again.
            if (previousInsets?.isVisible(WindowInsetsCompat.Type.statusBars()) != false) {
                controller?.show(WindowInsetsCompat.Type.statusBars())
            }
            if (previousInsets?.isVisible(WindowInsetsCompat.Type.navigationBars()) != false) {
                controller?.show(WindowInsetsCompat.Type.navigationBars())
            }
        }
    }
    // safeDrawingPadding keeps content clear of cutouts and of any bars a swipe reveals.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF090E17))
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 48dp: înălțime minimă pentru țintele de atingere.
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Closing only tells the model. The window state is restored by the effect's dispose
            // when this screen leaves composition.
            IconButton(
                onClick = { model.closeSoc() },
                content = {
                    Icon(painterResource(R.drawable.ic_close), "Închide", tint = Color.White, modifier = Modifier.size(24.dp))
                },
            )
            // Selectorul de interval, cu defilare orizontală.
            Row(
                Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Adds one button per entry in SocHistoryPolicy.minutes. The current interval is
                // highlighted, and clicking it again does not reload.
                SocHistoryPolicy.minutes.forEach { minutes ->
                    TextButton(
                        onClick = {
                            if (minutes != model.socMinutes) {
                                model.loadSoc(minutes)
                            }
                        },
                        modifier = Modifier
                            .height(48.dp)
                            .widthIn(min = 48.dp),
                        colors =
                            ButtonDefaults.textButtonColors(
                                contentColor = if (minutes == model.socMinutes) Color(0xFF6BE6BD) else Color(0xFF8E9FB4),
                            ),
                        contentPadding = PaddingValues(horizontal = 9.dp),
                    ) {
                        // 30 prints as minutes and every other value as whole hours by integer
                        // division, for example 360 → "6 h".
                        Text(
                            if (minutes == 30) "30 min" else "${minutes / 60} h",
                            maxLines = 1,
                        )
                    }
                }
            }
            // The target is chosen from the current configuration: landscape asks for sensor
            // portrait, anything else asks for sensor landscape. This replaces the FULL_SENSOR
            // request until dispose restores the previous orientation.
            IconButton(
                onClick = {
                    activity?.requestedOrientation =
                        if (landscape) {
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        } else {
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        }
                },
                content = {
                    Icon(painterResource(R.drawable.ic_soc_fullscreen), "Schimbă orientarea", tint = Color.White, modifier = Modifier.size(22.dp))
                },
            )
        }
        // The Box takes the height left below the toolbar. The status overlays are stacked on top
        // of the plot.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // Ultima pagină rămâne desenată în timpul refresh-ului (stale-while-reload).
            model.socHistory?.let { SocPlot(it, Modifier.fillMaxSize()) }
            // The branches are checked in order: loading wins over error, and error wins over the
            // empty message. While loading, only a small corner label is shown, so the old plot
            // stays readable.
            if (model.socLoading) {
                Text(
                    "Se încarcă…",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(12.dp),
                    fontSize = 12.sp,
                    color = Color(0xFF8E9FB4),
                )
            } else if (model.socError != null) {
                // A nearly opaque panel keeps the error readable over a stale plot.
                Column(
                    Modifier
                        .align(Alignment.Center)
                        .background(Color(0xF2090E17))
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(model.socError ?: "", color = Color(0xFFF1C379), fontSize = 13.sp)
                    // Retry calls loadSoc() without minutes, unlike the selector, which passes the
                    // chosen interval.
                    TextButton(onClick = { model.loadSoc() }, content = { Text("Reîncearcă") })
                }
            } else if (model.socHistory?.points.isNullOrEmpty()) {
                // Also shows when socHistory is null and nothing is loading or failed.
                Text("Fără date în acest interval", color = Color(0xFF8E9FB4), fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}

/**
 * Draws one SocHistoryPage. Touch state is keyed on the page's start and end timestamps, so a page
 * with a new range clears the selection and restarts the gesture handlers.
 */
@Composable
private fun SocPlot(page: SocHistoryPage, modifier: Modifier = Modifier) {
    // Measurer și formatter memorate; recompunerile de selecție nu le realocă.
    val measurer = rememberTextMeasurer()
    // Formats times in the default locale and time zone. The same formatter serves the axis labels
    // and the selection label.
    val formatter = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Selecția aparține suprafeței grafice și se șterge cu intervalul afișat.
    var touched by remember(page.startTs, page.endTs) { mutableStateOf<Long?>(null) }
    // Recomputed on every recomposition from the stored timestamp, so the marker snaps to a real
    // sample rather than to the touch position.
    val selected = touched?.let { SocHistoryPolicy.nearest(page.points, it) }
    val accent = Color(0xFF6BE6BD)
    val dim = Color(0xFF8E9FB4)
    Canvas(
        modifier
            .semantics {
                // Converts the span from milliseconds to minutes, for example 3_600_000 → 60.
                contentDescription = "Grafic SOC, ${(page.endTs - page.startTs) / 60_000L} minute. Axa verticală: procent SOC; axa orizontală: ora."
            }.pointerInput(page.startTs, page.endTs) {
                // Maps a tap's x to a timestamp with the same margins the draw block uses: 46dp
                // left and 16dp right. Example at density 1 and width 1000: plot width 938, a tap
                // at x=515 gives fraction 0.5, the middle of the range. Taps in the margins clamp
                // to the ends.
                detectTapGestures { point ->
                    val left = 46.dp.toPx()
                    val width = (size.width - left - 16.dp.toPx()).coerceAtLeast(1f)
                    val fraction = ((point.x - left) / width).coerceIn(0f, 1f)
                    touched = page.startTs + (fraction.toDouble() * (page.endTs - page.startTs)).toLong()
                }
            }.pointerInput(page.startTs, page.endTs) {
                // Uses the same mapping as a tap, so the selection follows the finger. Each change
                // is consumed so that other pointer handlers do not also act on the drag.
                detectDragGestures(
                    onDragStart = { point ->
                        val left = 46.dp.toPx()
                        val width = (size.width - left - 16.dp.toPx()).coerceAtLeast(1f)
                        val fraction = ((point.x - left) / width).coerceIn(0f, 1f)
                        touched = page.startTs + (fraction.toDouble() * (page.endTs - page.startTs)).toLong()
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        val left = 46.dp.toPx()
                        val width = (size.width - left - 16.dp.toPx()).coerceAtLeast(1f)
                        val fraction = ((change.position.x - left) / width).coerceIn(0f, 1f)
                        touched = page.startTs + (fraction.toDouble() * (page.endTs - page.startTs)).toLong()
                    },
                )
            },
    ) {
        // The margins leave room for the percent labels on the left, space above the plot and the
        // time labels below. coerceAtLeast(1f) keeps the sizes positive on tiny canvases.
        val left = 46.dp.toPx()
        val top = 20.dp.toPx()
        val plotWidth = (size.width - left - 16.dp.toPx()).coerceAtLeast(1f)
        val plotHeight = (size.height - top - 34.dp.toPx()).coerceAtLeast(1f)
        // A linear map from the page's time range onto the plot width.
        fun x(ts: Long): Float = left + ((ts - page.startTs).toDouble() / (page.endTs - page.startTs) * plotWidth).toFloat()

        // 100% sits at the top and 0% at the bottom. For example, SOC 75 with plotHeight 400 gives
        // top + 100.
        fun y(soc: Double): Float = top + ((100.0 - soc) / 100.0 * plotHeight).toFloat()

        // axa Y (procente) + grilă discretă
        for (value in 0..100 step 25) {
            // Labels and grid lines at 0, 25, 50, 75 and 100 percent.
            val label = measurer.measure("$value%", TextStyle(color = dim, fontSize = 12.sp))
            // The label is right-aligned 8dp left of the plot and centered vertically on its grid
            // line.
            drawText(label, topLeft = Offset(left - label.size.width - 8.dp.toPx(), y(value.toDouble()) - label.size.height / 2))
            drawLine(dim.copy(alpha = .15f), Offset(left, y(value.toDouble())), Offset(left + plotWidth, y(value.toDouble())), 1.dp.toPx())
        }
        // axa X (timp) — numărul de etichete depinde de lățime
        val labels = if (plotWidth > 500.dp.toPx()) 6 else 3
        for (i in 0..labels) {
            // Multiplies before dividing, so the result stays exact in Long. For example, a span
            // of 3_600_000 with 3 labels and i=1 gives +1_200_000 (20 min).
            val ts = page.startTs + (page.endTs - page.startTs) * i / labels
            val text = formatter.format(Date(ts))
            val label = measurer.measure(text, TextStyle(color = dim, fontSize = 12.sp))
            // Centers the label under its tick, clamped so the edge labels stay inside the canvas.
            val px = (x(ts) - label.size.width / 2).coerceIn(0f, (size.width - label.size.width).coerceAtLeast(0f))
            drawText(label, topLeft = Offset(px, top + plotHeight + 10.dp.toPx()))
        }
        // traseul, cu întreruperi la buclele absente; punctele singulare rămân vizibile.
        val path = Path()
        // A point starts a new subpath when SocHistoryPolicy.continuous, given bucketMs, says it
        // does not follow its predecessor. Otherwise it extends the line.
        page.points.forEachIndexed { index, point ->
            if (index == 0 || !SocHistoryPolicy.continuous(page.points[index - 1], point, page.bucketMs)) {
                path.moveTo(x(point.ts), y(point.soc))
            } else {
                path.lineTo(x(point.ts), y(point.soc))
            }
            val next = page.points.getOrNull(index + 1)
            // A point with no continuous neighbor on either side would be a lone moveTo that draws
            // nothing, so it gets a dot instead.
            val isolated =
                (index == 0 || !SocHistoryPolicy.continuous(page.points[index - 1], point, page.bucketMs)) &&
                    (next == null || !SocHistoryPolicy.continuous(point, next, page.bucketMs))
            if (isolated) drawCircle(accent, radius = 2.5f.dp.toPx(), center = Offset(x(point.ts), y(point.soc)))
        }
        // The path is stroked once after the loop, over the dots already drawn.
        drawPath(path, accent, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
        // Draws the selection: a vertical rule across the plot height, a larger dot, and a
        // value/time label.
        selected?.let { point ->
            drawLine(dim.copy(alpha = .4f), Offset(x(point.ts), top), Offset(x(point.ts), top + plotHeight), 1.dp.toPx())
            drawCircle(accent, radius = 4.dp.toPx(), center = Offset(x(point.ts), y(point.soc)))
            // Produces text such as "87.4% · 14:05".
            val label =
                measurer.measure(
                    String.format(Locale.getDefault(), "%.1f%% · %s", point.soc, formatter.format(Date(point.ts))),
                    TextStyle(color = accent, fontSize = 13.sp),
                )
            // Centers the label on the point and clamps it to the plot's width.
            // coerceAtLeast(left) keeps the range valid when the label is wider than the plot,
            // since coerceIn throws when its maximum is below its minimum.
            val labelX = (x(point.ts) - label.size.width / 2).coerceIn(left, (left + plotWidth - label.size.width).coerceAtLeast(left))
            // The backing rectangle starts at y = 0 in the top margin and is padded 4dp on each
            // side, so the label covers the grid and path beneath it.
            drawRect(Color(0xF2090E17), topLeft = Offset(labelX - 4.dp.toPx(), 0f), size = Size(label.size.width + 8.dp.toPx(), label.size.height.toFloat()))
            drawText(label, topLeft = Offset(labelX, 0f))
        }
    }
}
