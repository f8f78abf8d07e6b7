package de.gartevio.iotimelord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shown while logged out, and busy (login disabled) while the stored session is checked.
 */
@Composable
fun LoginScreen(
    busy: Boolean,
    onLogin: () -> Unit,
    updateAvailable: Boolean,
    updateBadge: String?,
    onReportBug: () -> Unit,
    onCheckUpdates: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("IO-Timelord", style = MaterialTheme.typography.headlineMedium)
        Button(onClick = onLogin, enabled = !busy) {
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp).padding(end = 4.dp), strokeWidth = 2.dp)
            }
            Text("Einloggen")
        }
        if (updateAvailable && updateBadge != null) {
            Text(updateBadge, color = MaterialTheme.colorScheme.primary)
        }
        OutlinedButton(onClick = onReportBug) { Text("Fehler melden") }
        OutlinedButton(onClick = onCheckUpdates) { Text("Nach Updates suchen") }
    }
}
