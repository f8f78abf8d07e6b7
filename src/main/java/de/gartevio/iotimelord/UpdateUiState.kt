/*
 * Update flow state. Every field has a default, so UpdateUiState() means no update is known,
 * nothing is running and no dialog is shown.
 */
package de.gartevio.iotimelord

import de.gartevio.iotimelord.data.UpdateInfo

data class UpdateUiState(
    val info: UpdateInfo? = null,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val errorMessage: String? = null,
    val popupVisible: Boolean = false,
    val ignoredVersionCode: Int? = null,
    val phase: UpdateFlowPhase = UpdateFlowPhase.Idle,
    val statusText: String? = null,
    val downloadProgress: Float? = null,
    val inProgressDialogVisible: Boolean = false
)
