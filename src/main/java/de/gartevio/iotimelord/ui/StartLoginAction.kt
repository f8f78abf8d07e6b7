/*
 * Bundles the view model, an activity-result launcher for Intents, a coroutine scope and a
 * snackbar host so that a zero-argument callback can hand all four to the top-level startLogin
 * function.
 */
package de.gartevio.iotimelord.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.SnackbarHostState
import de.gartevio.iotimelord.MainViewModel
import kotlinx.coroutines.CoroutineScope

internal class StartLoginAction(
    private val vm: MainViewModel,
    private val authLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val scope: CoroutineScope,
    private val snackHost: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // The values captured at construction are passed unchanged on every call, so a new
        // instance is needed if any of them is replaced.
        startLogin(vm, authLauncher, scope, snackHost)
    }
}
