/*
 * Holds one confetti dot: position fractions, radius and per-cycle speed.
 */
package de.gartevio.iotimelord.ui.components

internal data class Particle(val x: Float, val y: Float, val r: Float, val speed: Float)
