/*
 * Shows a fixed German snackbar saying the bug report could not be prepared, suspending until it
 * is dismissed.
 */
package de.gartevio.iotimelord.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showBugReportFailedMessage(
    snackHost: SnackbarHostState,
) {
    snackHost.showSnackbar(
        "Bugreport konnte nicht vorbereitet werden."
    )
}
