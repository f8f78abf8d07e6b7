/*
 * Holds a serializable summary of actual, actualWithRunning and should values, each stored as a
 * string and as integer minutes.
 */
package de.gartevio.iotimelord.data

import kotlinx.serialization.Serializable

@Serializable
data class SummaryBlock(
    val actual: String,
    val should: String,
    val actualMinutes: Int,
    val actualWithRunningMinutes: Int,
    val actualWithRunning: String,
    val shouldMinutes: Int,
)
