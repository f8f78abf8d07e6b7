/*
 * Holds a summary payload decoded with kotlinx.serialization; every field defaults to null, so
 * JSON with missing keys still decodes.
 */
package de.gartevio.iotimelord.data

import kotlinx.serialization.Serializable

@Serializable
data class SummaryResponse(
    val week: SummaryBlock? = null,
    val day: SummaryBlock? = null,
    val status: StatusBlock? = null,
    val available: Boolean? = null,
    val message: String? = null,
    val reason: String? = null,
)
