/*
 * A kotlinx-serializable status snapshot, where runningSince decodes to null when the input omits
 * it.
 */
package de.gartevio.iotimelord.data

import kotlinx.serialization.Serializable

@Serializable
data class StatusBlock(
    val running: Boolean,
    val runningDuration: String,
    val isBreak: Boolean,
    val runningDurationSeconds: Long,
    val runningSince: String? = null
)
