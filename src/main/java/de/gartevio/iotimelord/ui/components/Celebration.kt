/*
 * Draws a full-width, 40dp-tall strip of 40 coloured dots that drift downward. Each dot's layout
 * is built once as fractions of the canvas and scaled to the real size on every frame. One looping
 * phase from 0 to 1 moves every dot vertically, each at its own speed.
 */
package de.gartevio.iotimelord.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.random.Random

@Composable
fun ConfettiStrip(modifier: Modifier = Modifier) {
    // Fixed seed so the particle layout is the same on every composition
    val rnd = remember { Random(1337) }
    val particles = remember {
        // Radii fall between 2 and 6 pixels and speeds between 0.2 and 0.8 canvas heights per
        // cycle, while x and y stay in [0, 1).
        List(40) {
            Particle(
                x = rnd.nextFloat(),
                y = rnd.nextFloat(),
                r = 2f + rnd.nextFloat() * 4f,
                speed = .2f + rnd.nextFloat() * .6f
            )
        }
    }
    val transition = rememberInfiniteTransition(label = "confetti")
    // The phase rises linearly from 0 to 1 over 2.2 seconds, then restarts at 0.
    val t by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(2200, easing = LinearEasing), RepeatMode.Restart),
        label = "phase"
    )
    Canvas(modifier.fillMaxWidth().height(40.dp)) {
        particles.forEach { p ->
            val px = p.x * size.width
            // Wrap vertically so particles re-enter from the top
            val py = ((p.y + t * p.speed) % 1f) * size.height
            drawCircle(
                color = Color.hsv(px / size.width * 360f, .7f, 1f),
                radius = p.r,
                center = Offset(px, py)
            )
        }
    }
}
