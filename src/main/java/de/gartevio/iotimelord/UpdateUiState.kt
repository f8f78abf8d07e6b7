package de.gartevio.iotimelord

import de.gartevio.iotimelord.data.UpdateInfo

/**
 * Every field has a default, so UpdateUiState() is the idle state with no popup, dialog or
 * progress value.
 */
data class UpdateUiState(
    val info: UpdateInfo? = null,
    val isChecking: Boolean = false,
    val isDownloading: Boolean = false,
    val error: String? = null,
    val showPopup: Boolean = false,
    val ignoredVersionCode: Int? = null,
    val flowPhase: UpdateFlowPhase = UpdateFlowPhase.Idle,
    val flowMessage: String? = null,
    val progressFraction: Float? = null,
    val showFlowDialog: Boolean = false
)
