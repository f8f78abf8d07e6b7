package de.gartevio.iotimelord

import de.gartevio.iotimelord.data.AppConfig

/**
 * Nullable fields default to null; update starts from all UpdateUiState defaults.
 */
data class UiState(
    val config: AppConfig,
    val auth: AuthUiState,
    val summary: SummaryUiState,
    val lastMessage: String? = null,
    val lastSummaryFetchedAtMs: Long? = null,
    val update: UpdateUiState = UpdateUiState()
)
