/*
 * Summary screen states: idle, loading, a fetched SummaryResponse, an unavailable notice or an
 * error, each carrying its message.
 */
package de.gartevio.iotimelord

import de.gartevio.iotimelord.data.SummaryResponse

sealed class SummaryUiState {
    data object Idle : SummaryUiState()
    data object Loading : SummaryUiState()
    data class Available(val data: SummaryResponse) : SummaryUiState()
    data class Unavailable(val message: String) : SummaryUiState()
    data class Error(val message: String) : SummaryUiState()
}
