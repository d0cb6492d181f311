/*
 * Turns drag gestures into strokes in the shared snapshot list: a drag start appends a one-point
 * stroke, and each later drag event adds one point to the last stroke. Points are divided by the
 * input area's width and height and clamped to 0..1, so stored strokes do not depend on pixel
 * size.
 */
package ro.zenleza.bms

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Records drag strokes as points normalized to the input area's size.
class SignatureStrokeHandler(
    private val strokes: SnapshotStateList<List<Offset>>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Set when a drag starts a stroke; a drag past 100 strokes adds no points to the last one.
        var drawing = false
        detectDragGestures(
            onDragStart = { offset ->
                drawing = strokes.size < 100
                if (drawing) {
                    // Example: a start at (150, 40) in a 300×80 area is stored as (0.5, 0.5).
                    strokes.add(
                        listOf(
                            Offset(
                                (offset.x / size.width).coerceIn(0f, 1f),
                                (offset.y / size.height).coerceIn(0f, 1f),
                            )
                        ),
                    )
                }
            },
            onDrag = { pointerChange: PointerInputChange, _ ->
                pointerChange.consume()
                if (drawing && strokes.isNotEmpty() && strokes.last().size < 2_000) {
                    // The stroke is replaced by a new list, so the snapshot list records a change;
                    // it stops growing at 2,000 points.
                    strokes[strokes.lastIndex] = strokes.last() + Offset(
                        (pointerChange.position.x / size.width).coerceIn(0f, 1f),
                        (pointerChange.position.y / size.height).coerceIn(0f, 1f),
                    )
                }
            },
        )
    }
}
