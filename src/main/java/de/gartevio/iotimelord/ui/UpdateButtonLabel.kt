package de.gartevio.iotimelord.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.gartevio.iotimelord.UiState

internal class UpdateButtonLabel(private val state: State<UiState>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The state is read inside composition, so the label recomposes whenever downloading
        // changes.
        Text(if (state.value.update.downloading) "Lade…" else "Jetzt updaten")
    }
}
