/*
 * Draws the app's top-level UI from the state that MainViewModel publishes, and sends user actions
 * back to it. The auth state chooses between the login screen and the home screen. A settings
 * button and a snackbar host sit on top of either screen. The update popup, the update-progress
 * dialog, the settings dialog and the bug-report dialog are drawn after the Surface, so they open
 * over it. A two-minute loop and a lifecycle observer start summary refreshes and update checks.
 * startLogin hands the view model's async login intent to the activity-result launcher, whose
 * callback passes the result back to the view model.
 */
package de.gartevio.iotimelord.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import de.gartevio.iotimelord.AuthUiState
import de.gartevio.iotimelord.MainViewModel
import de.gartevio.iotimelord.UpdateFlowPhase
import de.gartevio.iotimelord.diagnostics.BugReportSender
import de.gartevio.iotimelord.diagnostics.PersistentLogger
import de.gartevio.iotimelord.ui.components.ReportBugDialog
import de.gartevio.iotimelord.ui.screens.HomeScreen
import de.gartevio.iotimelord.ui.screens.LoginScreen
import de.gartevio.iotimelord.ui.screens.SettingsDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AppRoot(vm: MainViewModel) {
    val state by vm.state.collectAsState()
    // The polling loop and the lifecycle observer are keyed only on lifecycleOwner, so they are
    // not restarted when auth changes; reading latestAuth gives them the current value instead of
    // the one captured when they started.
    val latestAuth by rememberUpdatedState(state.auth)
    // One remembered host serves the effects and the callbacks below, so it survives recomposition
    // and snackbars queue on the same host.
    val snackHost = remember { SnackbarHostState() }
    // This scope is tied to the composition and shows snackbars from plain callbacks such as login
    // errors and bug-report failures, which cannot call the suspending showSnackbar directly.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current


    // These flags are held with remember rather than rememberSaveable, so they reset to false if
    // the composition is recreated.
    var showBugDialog by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }

    // The launcher must be registered during composition. res.data can be null, for example when
    // the activity ends without a result, and it is passed on unchanged.
    val loginLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        vm.handleLoginResult(res.data)
    }

    // The effect is keyed on the text, so a different message cancels the snackbar still showing
    // and shows the new one. An equal string set again does not show it a second time.
    LaunchedEffect(state.message) {
        state.message?.let { snackHost.showSnackbar(it) }
    }
    // This follows the same keying rule as the general message, applied to update errors.
    LaunchedEffect(state.update.errorMessage) {
        state.update.errorMessage?.let { snackHost.showSnackbar(it) }
    }
    // This logs only the state's class name, once on first composition and again on each change.
    LaunchedEffect(state.auth) {
        PersistentLogger.info(
            tag = "AUTH",
            event = "ui_auth_state_changed",
            data = mapOf("state" to state.auth::class.simpleName),
            context = context.applicationContext
        )
    }

    // Every two minutes: refresh the summary while logged in and in the foreground
    LaunchedEffect(lifecycleOwner) {
        // The first tick comes after two minutes, not at once. The loop keeps ticking in the
        // background and only skips there, until the effect leaves composition or lifecycleOwner
        // changes.
        while (true) {
            delay(120_000)
            // isAtLeast(STARTED) is true for both STARTED and RESUMED.
            val isStarted = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            if (latestAuth == AuthUiState.LoggedIn && isStarted) {
                PersistentLogger.info(
                    tag = "SCHED",
                    event = "periodic_tick_refresh",
                    data = mapOf("auth" to latestAuth::class.simpleName, "lifecycleStarted" to isStarted),
                    context = context.applicationContext
                )
                vm.refreshSummary("periodic_foreground")
            } else {
                PersistentLogger.info(
                    tag = "SCHED",
                    event = "periodic_tick_skip",
                    data = mapOf("auth" to latestAuth::class.simpleName, "lifecycleStarted" to isStarted),
                    context = context.applicationContext
                )
            }
        }
    }

    // A newly added observer receives the events up to the owner's current state, so ON_START also
    // fires here when the owner is already started.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            PersistentLogger.info(
                tag = "LIFECYCLE",
                event = "AppRoot.lifecycle_event",
                data = mapOf("event" to event.name, "auth" to latestAuth::class.simpleName),
                context = context.applicationContext
            )

            if (event == Lifecycle.Event.ON_START) {
                if (latestAuth == AuthUiState.LoggedIn) {
                    vm.refreshSummary("lifecycle_on_start")
                }
                // The update check runs on every start, whether or not the user is logged in.
                vm.checkForUpdates("lifecycle_on_start")
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from firing for a composition that is gone.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The badge is null when no update info is known; the screens get it along with a
            // separate updateAvailable flag.
            val updateBadge = state.update.info?.let { info -> "Update: ${info.versionName}" }

            when (state.auth) {
                // While auth is being checked, the login screen shows as busy and its login action
                // does nothing.
                AuthUiState.Checking -> LoginScreen(
                    true,
                    { },
                    state.update.info != null,
                    updateBadge,
                    { showBugDialog = true },
                    { vm.checkForUpdates() }
                )

                AuthUiState.LoggedOut -> LoginScreen(
                    busy = false,
                    onLogin = { startLogin(vm, loginLauncher, scope, snackHost) },
                    updateAvailable = state.update.info != null,
                    updateBadge = updateBadge,
                    onReportBug = { showBugDialog = true },
                    onCheckUpdates = { vm.checkForUpdates() }
                )

                AuthUiState.LoggedIn -> HomeScreen(
                    state = state,
                    onRefresh = { vm.refreshSummary("manual_button") },
                    onClockIn = StartMonitoringAction(vm),
                    onClockOut = StopMonitoringAction(vm),
                    onLogout = vm::logout,
                    onReportBug = { showBugDialog = true },
                    onCheckUpdates = { vm.checkForUpdates() }
                )
            }

            // Because it is drawn after the screen inside the Box, this button is laid over the
            // screen's top-right corner.
            TextButton(onClick = { showSettings = true }, modifier = Modifier.align(Alignment.TopEnd)) {
                Text("Einstellungen")
            }

            // Drawn last, the snackbar host stays above both the screen and the settings button.
            SnackbarHost(
                hostState = snackHost,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }

    state.update.info?.let { info ->
        if (state.update.popupVisible) {
            AlertDialog(
                onDismissRequest = { vm.dismissUpdatePopup() },
                confirmButton = {
                    TextButton(
                        onClick = { vm.downloadAndInstallUpdate() },
                        enabled = !state.update.downloading
                    ) {
                        // The fraction is scaled and truncated. For example, 0.456 becomes 45.6,
                        // which toInt makes 45%. A null progress shows 0%.
                        Text(
                            if (state.update.downloading)
                                "Wird heruntergeladen (${((state.update.downloadProgress ?: 0f) * 100).toInt()}%)" else "Laden & Installieren"
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { vm.dismissUpdatePopup() }, enabled = !state.update.downloading) {
                        Text("Später")
                    }
                    TextButton(onClick = IgnoreCurrentUpdate(vm), enabled = !state.update.downloading) {
                        Text("Ignorieren")
                    }
                },
                title = { Text("Update verfügbar") },
                text = { Text("Neue Version ${info.versionName} ist verfügbar.") }
            )
        }
    }

    // `onDismissRequest` is empty, so back or an outside tap cannot close this dialog. Only the
    // WaitingPermission phase offers buttons. In every other phase the dialog stays until the view
    // model clears `inProgressDialogVisible`.
    if (state.update.inProgressDialogVisible) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                if (state.update.phase == UpdateFlowPhase.WaitingPermission) {
                    TextButton(onClick = { vm.resumeInstallAfterPermission() }) { Text("Erneut versuchen") }
                }
            },
            dismissButton = {
                if (state.update.phase == UpdateFlowPhase.WaitingPermission) {
                    // This starts a fresh update check tagged "retry_flow" and then asks the view
                    // model to close this dialog.
                    TextButton(onClick = { vm.checkForUpdates("retry_flow"); vm.closeUpdateFlowDialog() }) { Text("Schließen") }
                }
            },
            title = { Text("Update-Installation") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // When no status text is set, a generic waiting message shows instead.
                    Text(state.update.statusText ?: "Bitte warten…")
                    when (state.update.phase) {
                        UpdateFlowPhase.Downloading -> {
                            // Progress is held as a 0..1 fraction, as the indicator takes it; null
                            // (size unknown) shows an empty bar.
                            LinearProgressIndicator(
                                progress = { state.update.downloadProgress ?: 0f },
                                modifier = Modifier
                                    .padding(top = 12.dp)
                                    .fillMaxWidth()
                            )
                        }

                        UpdateFlowPhase.WaitingPermission -> {
                            Text("Die APK ist bereits geladen. Es wird nichts erneut heruntergeladen.", modifier = Modifier.padding(top = 12.dp))
                        }

                        else -> {}
                    }
                }
            }
        )
    }

    if (showSettings) {
        // Saving stores the config and closes the dialog. Resetting to defaults leaves the dialog
        // open.
        SettingsDialog(
            initial = state.config,
            onDismiss = { showSettings = false },
            onSave = { vm.saveConfig(it); showSettings = false },
            onResetDefaults = vm::resetConfigToDefaults
        )
    }

    if (showBugDialog) {
        ReportBugDialog(
            onDismiss = { showBugDialog = false },
            onConfirm = { whatHappened, whenHappened ->
                showBugDialog = false
                val chooserResult = runCatching {
                    // Failure is caught at two stages. If building the chooser throws, one
                    // snackbar appears; if no activity can start it, a different one appears.
                    BugReportSender.createEmailChooserIntent(
                        context,
                        whatHappened,
                        whenHappened
                    )
                }

                chooserResult.onSuccess { chooser ->
                    runCatching { context.startActivity(chooser) }
                        .onFailure {
                            // onConfirm is not a coroutine, so the suspending showSnackbar has to
                            // run in the remembered scope.
                            scope.launch {
                                snackHost.showSnackbar("Keine E-Mail-App gefunden. Bitte E-Mail-App installieren.")
                            }
                        }
                }.onFailure {
                    scope.launch {
                        snackHost.showSnackbar("Bug-Report konnte nicht vorbereitet werden.")
                    }
                }
            }
        )
    }
}

/**
 * The view model builds the login intent asynchronously. On success the launcher starts it, and
 * the result comes back through loginLauncher's callback to handleLoginResult. On failure the
 * error text is shown in a snackbar.
 */
internal fun startLogin(
    vm: MainViewModel,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    scope: CoroutineScope,
    snackHost: SnackbarHostState
) {
    vm.createLoginIntentAsync(
        onReady = { launcher.launch(it) },
        onError = { error ->
            scope.launch { snackHost.showSnackbar("OIDC Discovery fehlgeschlagen: $error") }
        }
    )
}
