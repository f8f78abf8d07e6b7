/*
 * Shows a dialog where the user edits five login and server settings, each held as local text
 * state seeded from the given AppConfig. Typing only changes these local states. Nothing reaches
 * the caller until the save button builds a new AppConfig from them and passes it to onSave.
 * Cancel, the dialog's dismiss request and the defaults button only invoke the caller's callbacks,
 * so closing the dialog and applying defaults are left to the caller.
 */
package de.gartevio.iotimelord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import de.gartevio.iotimelord.data.AppConfig

@Composable
fun SettingsDialog(
    initial: AppConfig,
    onDismiss: () -> Unit,
    onSave: (AppConfig) -> Unit,
    onResetDefaults: () -> Unit
) {
    // These remember blocks have no keys, so the fields are seeded from initial only when the
    // dialog first enters composition. A different initial passed while the dialog stays shown
    // does not overwrite the user's edits.
    var issuer by remember { mutableStateOf(initial.issuer) }
    var apiBase by remember { mutableStateOf(initial.apiBase) }
    var clientId by remember { mutableStateOf(initial.clientId) }
    var scope by remember { mutableStateOf(initial.scope) }
    var redirectUri by remember { mutableStateOf(initial.redirectUri) }

    // Tapping outside or pressing back calls onDismiss, the same callback as the cancel button, so
    // unsaved edits are dropped. On save, the config is built from the field texts as they stand
    // at click time, without trimming or checks, and the dialog stays open unless the caller
    // closes it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Server / Login Einstellungen") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(
                    value = issuer,
                    onValueChange = { issuer = it },
                    label = { Text("Issuer (Discovery Basis)") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = apiBase,
                    onValueChange = { apiBase = it },
                    label = { Text("API BaseUrl (z.B. https://intra.example/api)") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = clientId,
                    onValueChange = { clientId = it },
                    label = { Text("Client ID") },
                    singleLine = true
                )
                // Unlike the other fields, this one is not single-line, so a long space-separated
                // scope list can wrap.
                OutlinedTextField(
                    value = scope,
                    onValueChange = { scope = it },
                    label = { Text("Scope (z.B. openid profile offline_access)") }
                )
                OutlinedTextField(
                    value = redirectUri,
                    onValueChange = { redirectUri = it },
                    label = { Text("Redirect URI") },
                    singleLine = true
                )

                Text(
                    "Hinweis: Nach Änderungen an den Login-Einstellungen musst du dich neu anmelden.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        AppConfig(
                            issuer = issuer,
                            apiBase = apiBase,
                            clientId = clientId,
                            scope = scope,
                            redirectUri = redirectUri
                        )
                    )
                }
            ) { Text("Speichern") }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This button only calls the callback and does not reset the five field states, so
                // the caller must close or recreate the dialog for defaults to appear.
                TextButton(onClick = onResetDefaults) { Text("Standard") }
                TextButton(onClick = onDismiss) { Text("Abbrechen") }
            }
        }
    )
}
