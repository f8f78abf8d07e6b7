/*
 * Describes an available app update as a kotlinx.serialization model.
 */
package de.gartevio.iotimelord.data

import kotlinx.serialization.Serializable

/**
 * Absent sha256 or size fields decode to null through their defaults.
 */
@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String? = null,
    val size: Long? = null
)
