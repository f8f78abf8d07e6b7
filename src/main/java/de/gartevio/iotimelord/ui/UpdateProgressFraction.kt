/*
 * Reads the current update download progress from the UI state and returns 0f while that progress
 * is null.
 */
package de.gartevio.iotimelord.ui

import androidx.compose.runtime.State
import de.gartevio.iotimelord.UiState

internal class UpdateProgressFraction(private val state: State<UiState>) : () -> Float {
    override fun invoke(): Float = state.value.update.downloadProgress ?: 0f
}
