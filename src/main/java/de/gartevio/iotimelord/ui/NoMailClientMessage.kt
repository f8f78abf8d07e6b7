/*
 * Suspends while a fixed German snackbar reports that no email client is available.
 */
package de.gartevio.iotimelord.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showNoMailClientMessage(
    snackHost: SnackbarHostState,
) {
    snackHost.showSnackbar(
        "Kein E-Mail-Client verfügbar."
    )
}
