/*
 * Shows the given text in a snackbar, suspending until it is dismissed.
 */
package de.gartevio.iotimelord.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLoginMessage(
    snackHost: SnackbarHostState,
    msg: String,
) {
    snackHost.showSnackbar(msg)
}
