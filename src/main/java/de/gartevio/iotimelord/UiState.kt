/*
 * Whole-screen state combining config, auth, summary and update; the message and timestamp default
 * to null.
 */
package de.gartevio.iotimelord

import de.gartevio.iotimelord.data.AppConfig

data class UiState(
    val config: AppConfig,
    val auth: AuthUiState,
    val summary: SummaryUiState,
    val message: String? = null,
    val summaryUpdatedAt: Long? = null,
    val update: UpdateUiState = UpdateUiState()
)
