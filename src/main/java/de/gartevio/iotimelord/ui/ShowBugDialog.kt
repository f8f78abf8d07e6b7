/*
 * Callback that sets the shared MutableState flag to true, so composables that read it recompose.
 */
package de.gartevio.iotimelord.ui

import androidx.compose.runtime.MutableState

internal class ShowBugDialog(private val showBugDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showBugDialog.value = true
    }
}
