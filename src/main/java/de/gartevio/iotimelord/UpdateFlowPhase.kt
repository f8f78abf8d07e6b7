package de.gartevio.iotimelord

/**
 * UpdateUiState starts at Idle; WaitingPermission is kept apart from LaunchingInstaller.
 */
enum class UpdateFlowPhase {
    Idle,
    Downloading,
    WaitingPermission,       // Permission erforderlich, Installer noch NICHT geöffnet
    LaunchingInstaller
}
