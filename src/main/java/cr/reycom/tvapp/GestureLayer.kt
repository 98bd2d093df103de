/*
 * A full-screen touch layer that turns pointer input into one tap callback or one of four swipe
 * callbacks. Taps and drags are handled by two separate pointerInput blocks on the same Box. The
 * drag block adds up the movement of a whole gesture and picks a direction only when the finger
 * lifts.
 */
package cr.reycom.tvapp

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** Capa táctil a pantalla completa: un toque o un deslizamiento (izquierda, derecha, arriba, abajo). */
@Composable
fun GestureLayer(
    onTap: () -> Unit,
    onSwipeLeft: () -> Unit,
    onSwipeRight: () -> Unit,
    onSwipeUp: () -> Unit,
    onSwipeDown: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures { onTap() } }
            .pointerInput(Unit) {
                // Running totals for the current drag. They are reset at each drag start, so
                // separate gestures never add up.
                var dx = 0f
                var dy = 0f
                detectDragGestures(
                    onDragStart = { dx = 0f; dy = 0f },
                    onDragEnd = {
                        // Un deslizamiento cuenta desde 60 dp en su eje dominante.
                        val min = 60.dp.toPx()
                        when {
                            // Horizontal wins ties (|dx| == |dy|). For example, dx = -80 dp and dy
                            // = 30 dp fires onSwipeLeft, while dx = 40 dp and dy = 70 dp fires
                            // onSwipeDown. A drag of 50 dp in any direction fires nothing.
                            abs(dx) >= abs(dy) && dx <= -min -> onSwipeLeft()
                            abs(dx) >= abs(dy) && dx >= min -> onSwipeRight()
                            dy <= -min -> onSwipeUp()
                            dy >= min -> onSwipeDown()
                        }
                    },
                ) { _, d -> dx += d.x; dy += d.y }
            }
    )
}
