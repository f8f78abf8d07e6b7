/*
 * Shows a modal dialog that collects a bug description and a time of occurrence, then passes both
 * trimmed strings to the caller through onConfirm. Both text values live in remembered state, so
 * they reset when the dialog leaves composition.
 */
package de.gartevio.iotimelord.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The description comes first and the time second in onConfirm, and confirming does not call
 * onDismiss, so closing after confirm is up to the caller.
 */
@Composable
fun ReportBugDialog(onDismiss: () -> Unit, onConfirm: (String, String) -> Unit) {
    // Computed once per composition entry, so the prefilled time stays fixed across
    // recompositions.
    val nowText = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()) }
    var whatHappened by remember { mutableStateOf("") }
    // The time is plain editable text and is never parsed, so any non-blank wording is accepted.
    var whenHappened by remember { mutableStateOf(nowText) }

    // Confirm stays disabled while either field is blank or whitespace-only.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(whatHappened.trim(), whenHappened.trim()) },
                enabled = whatHappened.isNotBlank() && whenHappened.isNotBlank()
            ) { Text("An Support senden") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        title = { Text("Fehler melden") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // minLines gives room for a multi-line description.
                OutlinedTextField(
                    value = whatHappened,
                    onValueChange = { whatHappened = it },
                    label = { Text("Was ist passiert?") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3
                )
                OutlinedTextField(
                    value = whenHappened,
                    onValueChange = { whenHappened = it },
                    label = { Text("Wann ist es passiert?") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                // This note only informs the user, and this composable itself attaches or sends
                // nothing.
                Text(
                    "Es wird eine E-Mail an max.muster@beispiel.example mit Log-Datei als Anhang vorbereitet.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}
