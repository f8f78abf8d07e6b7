/*
 * Holds all screen state in one StateFlow of UiState and drives login, configuration, the summary
 * refresh, the start and stop actions, and the in-app update flow. Each public action launches in
 * viewModelScope, calls AuthRepository, TimeclockApi or UpdateManager, and folds the outcome into
 * _state through update with copy, so the UI only observes state. Token failures are split the
 * same way in every place: SessionExpiredException or NotLoggedIn log the user out, while any
 * other exception keeps them LoggedIn and sets an error message. Update choices persist as version
 * codes in the "app_updates" preferences, where -1 marks a value that was never stored. On
 * construction the view model bootstraps auth and starts an update check.
 */
package de.gartevio.iotimelord

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.gartevio.iotimelord.data.ApiActionResult
import de.gartevio.iotimelord.data.AppConfig
import de.gartevio.iotimelord.data.AuthRepository
import de.gartevio.iotimelord.data.AuthStore
import de.gartevio.iotimelord.data.ConfigStore
import de.gartevio.iotimelord.data.NotLoggedIn
import de.gartevio.iotimelord.data.SessionExpiredException
import de.gartevio.iotimelord.data.SummaryResult
import de.gartevio.iotimelord.data.TimeclockApi
import de.gartevio.iotimelord.data.UpdateInfo
import de.gartevio.iotimelord.data.UpdateManager
import de.gartevio.iotimelord.diagnostics.PersistentLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Builds its collaborators itself from the Application, each network user with its own
 * OkHttpClient, rather than receiving them from outside.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val configStore = ConfigStore(app)
    private val authStore = AuthStore(app)
    private val authRepo = AuthRepository(app, authStore)
    private val api = TimeclockApi(OkHttpClient())
    private val updateManager = UpdateManager(app, OkHttpClient())
    /**
     * Holds two ints: the version code the user chose to ignore, and the version code whose popup
     * was last marked seen; both read as -1 when unset.
     */
    private val updatePrefs: SharedPreferences = app.getSharedPreferences("app_updates", Context.MODE_PRIVATE)

    /**
     * The initial state reads config and the ignored version synchronously during construction;
     * auth starts as Checking until bootstrap replaces it.
     */
    private val _state = MutableStateFlow(
        UiState(
            config = configStore.load(),
            auth = AuthUiState.Checking,
            summary = SummaryUiState.Idle,
            update = UpdateUiState(
                ignoredVersionCode = getIgnoredVersionCode()
            )
        )
    )
    /**
     * Exposed read-only; every write goes through _state.update, which applies each copy to the
     * latest value, so coroutines running at the same time do not overwrite each other's fields.
     */
    val state: StateFlow<UiState> = _state

    /**
     * Guard against overlapping summary refreshes: while it is true, further refreshSummary calls
     * are dropped and logged, not queued. It is reset in a finally block.
     */
    private var isRefreshingSummary = false

    /**
     * Logs whether stored auth state exists, then starts bootstrap and an update check; both run
     * in viewModelScope and both write to _state.
     */
    init {
        PersistentLogger.info(
            tag = "APP",
            event = "viewmodel_init",
            data = mapOf("hasAuthState" to authRepo.hasAuthState()),
            context = app
        )
        viewModelScope.launch { bootstrap() }
        checkForUpdates(source = "init")
    }

    private fun getIgnoredVersionCode(): Int? {
        // -1 is the sentinel for "never stored"; takeIf turns any negative value into null, so a
        // stored 0 stays a real version code.
        val value = updatePrefs.getInt(KEY_IGNORED_VERSION_CODE, -1)
        return value.takeIf { it >= 0 }
    }

    private fun getPopupSeenVersionCode(): Int? {
        // Same sentinel rule as the ignored code: a negative value means no popup has been marked
        // seen yet.
        val value = updatePrefs.getInt(KEY_POPUP_SEEN_VERSION_CODE, -1)
        return value.takeIf { it >= 0 }
    }

    /**
     * Sets checking to true and clears the previous error before the suspend call; a successful
     * Result holding null means no update was found.
     */
    fun checkForUpdates(source: String = "manual") {
        PersistentLogger.info("UPDATE", "check_requested", mapOf("source" to source), getApplication())

        viewModelScope.launch {
            _state.update { it.copy(update = it.update.copy(checking = true, errorMessage = null)) }

            val result = updateManager.checkForUpdates()
            if (result.isSuccess) {
                val update = result.getOrNull()
                // The popup shows only for an update whose versionCode is above the stored seen
                // code; with seen 41 and update 42 it shows, with seen 42 it does not. The ignored
                // code plays no part in this decision.
                val shouldShowPopup = update?.let { shouldShowPopupFor(it.versionCode) } ?: false

                // Re-reads the ignored version from preferences so the state reflects changes made
                // since construction, and overwrites info and popupVisible with this check's
                // result.
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            checking = false,
                            info = update,
                            popupVisible = shouldShowPopup,
                            ignoredVersionCode = getIgnoredVersionCode(),
                            errorMessage = null
                        )
                    )
                }

                // Logs -1 as versionCode when no update was found.
                PersistentLogger.info(
                    tag = "UPDATE",
                    event = if (update != null) "update_available" else "no_update",
                    data = mapOf(
                        "source" to source,
                        "versionCode" to (update?.versionCode ?: -1)
                    ),
                    context = getApplication()
                )
            }

            // The failure path only clears checking and stores a message; info and popupVisible
            // from an earlier successful check stay as they were.
            result.onFailure { throwable ->
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            checking = false,
                            errorMessage = throwable.message ?: "Update-Check fehlgeschlagen"
                        )
                    )
                }
                PersistentLogger.warn(
                    tag = "UPDATE",
                    event = "check_failed",
                    data = mapOf("source" to source, "message" to throwable.message),
                    context = getApplication()
                )
            }
        }
    }

    /**
     * Stores the current update's version as seen, so the next check shows the popup again only
     * for a higher version; does nothing when no update info is loaded.
     */
    fun dismissUpdatePopup() {
        val update = _state.value.update.info ?: return
        markPopupSeen(update.versionCode)
        _state.update { it.copy(update = it.update.copy(popupVisible = false)) }
    }

    /**
     * Persists the version both as ignored and as seen, then hides the popup. apply writes to disk
     * asynchronously, while the state update takes effect at once.
     */
    fun ignoreCurrentUpdate() {
        val update = _state.value.update.info ?: return
        updatePrefs.edit()
            .putInt(KEY_IGNORED_VERSION_CODE, update.versionCode)
            .apply()
        markPopupSeen(update.versionCode)
        _state.update {
            it.copy(
                update = it.update.copy(
                    popupVisible = false,
                    ignoredVersionCode = update.versionCode
                )
            )
        }
    }

    /**
     * Hides the popup and opens the progress dialog before the download starts; on success it
     * hands over to launchInstallerForCurrentUpdate, which reads the update from state again.
     * Without loaded update info it returns immediately.
     */
    fun downloadAndInstallUpdate() {
        val update = _state.value.update.info ?: return

        viewModelScope.launch {
            _state.update {
                it.copy(
                    update = it.update.copy(
                        popupVisible = false,
                        downloading = true,
                        errorMessage = null,
                        phase = UpdateFlowPhase.Downloading,
                        statusText = "Update wird heruntergeladen…",
                        downloadProgress = 0f,
                        inProgressDialogVisible = true
                    )
                )
            }

            // The callback turns bytes into a fraction clamped to 0..1 when the total is known;
            // for example 512000 of 2048000 bytes gives 0.25 and the text "Download 25%". A total
            // of 0 or less gives null progress and the generic status text.
            val download = updateManager.downloadUpdateIfNeeded(update) { downloadedBytes, totalBytes ->
                val progress = if (totalBytes > 0L) {
                    (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
                } else {
                    null
                }

                _state.update {
                    it.copy(
                        update = it.update.copy(
                            phase = UpdateFlowPhase.Downloading,
                            downloadProgress = progress,
                            statusText = if (totalBytes > 0L) {
                                // toInt truncates, so a progress of 0.999 shows as 99%.
                                val percent = ((progress ?: 0f) * 100).toInt()
                                "Download $percent%"
                            } else {
                                "Update wird heruntergeladen…"
                            },
                            inProgressDialogVisible = true
                        )
                    )
                }
            }

            // On failure the dialog closes and phase goes back to Idle; downloading is cleared
            // here, while on success it stays true until the install step ends.
            download.onFailure { throwable ->
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            downloading = false,
                            errorMessage = throwable.message ?: "Update-Download fehlgeschlagen",
                            phase = UpdateFlowPhase.Idle,
                            statusText = null,
                            downloadProgress = null,
                            inProgressDialogVisible = false
                        )
                    )
                }
            }
            if (download.isSuccess) {
                launchInstallerForCurrentUpdate()
            }
        }
    }

    /**
     * Called when the user returns after granting install permission; tries the installer again
     * for the update still held in state.
     */
    fun resumeInstallAfterPermission() {
        launchInstallerForCurrentUpdate()
    }

    /**
     * Resets only the dialog fields; downloading, info and errorMessage are left as they are.
     */
    fun closeUpdateFlowDialog() {
        _state.update {
            it.copy(
                update = it.update.copy(
                    phase = UpdateFlowPhase.Idle,
                    statusText = null,
                    downloadProgress = null,
                    inProgressDialogVisible = false
                )
            )
        }
    }

    /**
     * Opens the installer for the downloaded file. The outcome splits three ways: InstallerOpened
     * ends the flow and marks the version seen, PermissionRequired keeps the dialog open in
     * WaitingPermission until resumeInstallAfterPermission runs, and a failed Result closes the
     * dialog with an error.
     */
    private fun launchInstallerForCurrentUpdate() {
        val update = _state.value.update.info ?: return

        viewModelScope.launch {
            _state.update {
                it.copy(
                    update = it.update.copy(
                        phase = UpdateFlowPhase.LaunchingInstaller,
                        statusText = "Installationsdialog wird geöffnet…",
                        downloadProgress = null,
                        inProgressDialogVisible = true
                    )
                )
            }

            val install = updateManager.installDownloadedUpdate(update)
            install.onSuccess { result ->
                when (result) {
                    UpdateManager.InstallResult.InstallerOpened -> {
                        // Marking the version seen here keeps a later check for the same version
                        // from showing the popup again.
                        markPopupSeen(update.versionCode)
                        _state.update {
                            it.copy(
                                update = it.update.copy(
                                    downloading = false,
                                    popupVisible = false,
                                    phase = UpdateFlowPhase.Idle,
                                    statusText = null,
                                    downloadProgress = null,
                                    inProgressDialogVisible = false
                                )
                            )
                        }
                    }

                    // The dialog stays visible with instructions; info is kept so the retry after
                    // permission can find the update.
                    UpdateManager.InstallResult.PermissionRequired -> {
                        _state.update {
                            it.copy(
                                update = it.update.copy(
                                    downloading = false,
                                    phase = UpdateFlowPhase.WaitingPermission,
                                    statusText = "Bitte \"Unbekannte Quellen\" für IO-Timelord erlauben und danach hier auf \"Weiter\" tippen.",
                                    downloadProgress = null,
                                    inProgressDialogVisible = true
                                )
                            )
                        }
                    }
                }
            }

            install.onFailure { throwable ->
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            downloading = false,
                            errorMessage = throwable.message ?: "Installation konnte nicht gestartet werden",
                            phase = UpdateFlowPhase.Idle,
                            statusText = null,
                            downloadProgress = null,
                            inProgressDialogVisible = false
                        )
                    )
                }
            }
        }
    }

    /**
     * A null seen code means no popup was ever marked seen, so any update qualifies.
     */
    private fun shouldShowPopupFor(versionCode: Int): Boolean {
        val popupSeen = getPopupSeenVersionCode()
        return popupSeen == null || popupSeen < versionCode
    }

    /**
     * Overwrites the stored value, so marking a lower version after a higher one lowers it again.
     */
    private fun markPopupSeen(versionCode: Int) {
        updatePrefs.edit().putInt(KEY_POPUP_SEEN_VERSION_CODE, versionCode).apply()
    }

    /**
     * Runs once from init. Without stored auth state it goes straight to LoggedOut with no token
     * request; otherwise it asks for a fresh access token and, on success, loads the summary.
     */
    private suspend fun bootstrap() {
        _state.update {
            it.copy(auth = AuthUiState.Checking, message = null)
        }

        PersistentLogger.info("AUTH", "bootstrap_start", context = getApplication())

        if (!authRepo.hasAuthState()) {
            _state.update {
                it.copy(auth = AuthUiState.LoggedOut, summary = SummaryUiState.Idle)
            }
            PersistentLogger.info("AUTH", "bootstrap_no_auth_state", context = getApplication())
            return
        }

        try {
            // Only called to confirm that a token can be obtained; the returned token is
            // discarded, and refreshSummary asks for it again.
            authRepo.getFreshAccessTokenOrThrow()
            _state.update { it.copy(auth = AuthUiState.LoggedIn) }
            PersistentLogger.info("AUTH", "bootstrap_refresh_token_ok", context = getApplication())
            // refreshSummary launches its own coroutine, so bootstrap returns without waiting for
            // the summary to load.
            refreshSummary("bootstrap")
        } catch (throwable: Exception) {
            // Only an expired session or a missing login forces a logout; other errors keep the user logged in
            if (throwable is SessionExpiredException || throwable is NotLoggedIn) {
                _state.update {
                    it.copy(
                        auth = AuthUiState.LoggedOut,
                        summary = SummaryUiState.Idle,
                        message = throwable.message ?: "Login nötig"
                    )
                }
                PersistentLogger.warn(
                    tag = "AUTH",
                    event = "bootstrap_forced_logout",
                    data = mapOf("error" to throwable::class.simpleName, "message" to throwable.message),
                    context = getApplication()
                )
            } else {
                // Any other error marks the summary as Error, so the screen shows a failure
                // message while the user stays logged in.
                _state.update {
                    it.copy(
                        auth = AuthUiState.LoggedIn,
                        summary = SummaryUiState.Error(throwable.message ?: "Übersicht konnte nicht geladen werden."),
                        message = throwable.message ?: "Anmeldung ist derzeit nicht verfügbar."
                    )
                }
                PersistentLogger.warn(
                    tag = "AUTH",
                    event = "bootstrap_temporary_error",
                    data = mapOf("error" to throwable::class.simpleName, "message" to throwable.message),
                    context = getApplication()
                )
            }
        }
    }

    /**
     * Validates the configured redirect URI before any async work: on a mismatch onError is called
     * synchronously and no intent is built. Otherwise onReady or onError is called from the
     * coroutine once createAuthorizationIntent finishes or throws.
     */
    fun createLoginIntentAsync(
        onReady: (Intent) -> Unit,
        onError: (String) -> Unit
    ) {
        val cfg = _state.value.config
        // Read before launching, so the consent decision reflects the state at the moment login
        // was requested.
        val prompt = authRepo.shouldForceConsent()
        // Only the expected HTTPS redirect target is accepted for the login flow
        val redirect = runCatching { Uri.parse(cfg.redirectUri) }.getOrNull()
        // All three parts must match: scheme https and the host, both compared ignoring case, plus
        // the exact path. A URI that is null or fails to parse makes each comparison false.
        val validHttpsRedirect = redirect?.scheme.equals("https", ignoreCase = true) &&
            redirect?.host.equals("login-redirect.example", ignoreCase = true) &&
            redirect?.path == "/oauth2redirect"
        if (!validHttpsRedirect) {
            onError("Login-Konfiguration ist ungültig. Bitte Einstellungen prüfen.")
            return
        }

        viewModelScope.launch {
            try {
                val intent = authRepo.createAuthorizationIntent(cfg, prompt)
                onReady(intent)
            } catch (e: Exception) {
                onError(e.message ?: "Login vorbereiten fehlgeschlagen")
            }
        }
    }

    /**
     * Takes the Intent returned by the authorization screen, which may be null, and lets
     * handleAuthResponse judge it; getOrThrow unwraps its Result, so a failed Result and a thrown
     * exception both end in onFailure.
     */
    fun handleLoginResult(data: Intent?) {
        viewModelScope.launch {
            _state.update {
                it.copy(auth = AuthUiState.Checking, message = null)
            }

            runCatching { authRepo.handleAuthResponse(data).getOrThrow() }
                .onSuccess {
                    _state.update {
                        it.copy(auth = AuthUiState.LoggedIn, message = "Eingeloggt ✅")
                    }
                    PersistentLogger.info("AUTH", "login_success", context = getApplication())
                    // The summary loads only after auth is set to LoggedIn.
                    refreshSummary("after_login")
                }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(
                            auth = AuthUiState.LoggedOut,
                            summary = SummaryUiState.Idle,
                            message = throwable.message ?: "Login fehlgeschlagen"
                        )
                    }
                    PersistentLogger.warn(
                        tag = "AUTH",
                        event = "login_failure",
                        data = mapOf("message" to throwable.message),
                        context = getApplication()
                    )
                }
        }
    }

    /**
     * Clears stored auth through the repository and resets the summary synchronously; no coroutine
     * is involved.
     */
    fun logout() {
        PersistentLogger.info("AUTH", "manual_logout", context = getApplication())
        authRepo.logout()
        _state.update {
            it.copy(auth = AuthUiState.LoggedOut, summary = SummaryUiState.Idle, message = "Ausgeloggt")
        }
    }

    // --- Config ---
    fun saveConfig(newCfg: AppConfig) {
        // Saving always logs out and clears the summary, so the next login runs against the new
        // config.
        configStore.save(newCfg)
        authRepo.logout()
        _state.update {
            it.copy(
                config = newCfg,
                auth = AuthUiState.LoggedOut,
                summary = SummaryUiState.Idle,
                message = "Einstellungen gespeichert – bitte neu einloggen."
            )
        }
    }

    fun resetConfigToDefaults() {
        // Reloads after the reset, so the state holds exactly what the store now returns.
        configStore.resetToDefaults()
        val cfg = configStore.load()
        authRepo.logout()
        _state.update {
            it.copy(
                config = cfg,
                auth = AuthUiState.LoggedOut,
                summary = SummaryUiState.Idle,
                message = "Defaults wiederhergestellt – bitte neu einloggen."
            )
        }
    }

    // --- API Actions ---
    fun refreshSummary() {
        // Overload without a source; logs "unspecified".
        refreshSummary("unspecified")
    }

    /**
     * Single entry point for loading the summary; source only appears in log entries. A call made
     * while another refresh is running is skipped and logged.
     */
    fun refreshSummary(source: String) {
        PersistentLogger.info(
            tag = "SUMMARY",
            event = "refresh_requested",
            data = mapOf("source" to source, "auth" to _state.value.auth::class.simpleName),
            context = getApplication()
        )
        if (isRefreshingSummary) {
            PersistentLogger.info("SUMMARY", "refresh_skipped_inflight", mapOf("source" to source), getApplication())
            return
        }
        viewModelScope.launch {
            isRefreshingSummary = true
            try {
                // Loading is shown only from Idle; existing Available, Unavailable or Error
                // content stays visible during a refresh until the result replaces it.
                if (_state.value.summary is SummaryUiState.Idle) {
                    _state.update { it.copy(summary = SummaryUiState.Loading) }
                }
                val cfg = _state.value.config
                // Token failures reuse bootstrap's split between logout and temporary error;
                // return@launch still runs the finally block, so the in-flight flag is reset.
                val access = runCatching { authRepo.getFreshAccessTokenOrThrow() }
                    .getOrElse {
                        if (it is SessionExpiredException || it is NotLoggedIn) {
                            _state.update { state ->
                                state.copy(
                                    auth = AuthUiState.LoggedOut,
                                    summary = SummaryUiState.Idle,
                                    message = it.message ?: "Login nötig"
                                )
                            }
                            PersistentLogger.warn(
                                tag = "AUTH",
                                event = "refresh_forced_logout",
                                data = mapOf("source" to source, "error" to it::class.simpleName, "message" to it.message),
                                context = getApplication()
                            )
                        } else {
                            _state.update { state ->
                                state.copy(
                                    auth = AuthUiState.LoggedIn,
                                    summary = SummaryUiState.Error(it.message ?: "Übersicht konnte nicht geladen werden."),
                                    message = it.message ?: "Anmeldung ist derzeit nicht verfügbar."
                                )
                            }
                            PersistentLogger.warn(
                                tag = "AUTH",
                                event = "refresh_temporary_error",
                                data = mapOf("source" to source, "error" to it::class.simpleName, "message" to it.message),
                                context = getApplication()
                            )
                        }
                        return@launch
                    }

                // Every result except Unauthorized sets summaryUpdatedAt and keeps auth LoggedIn;
                // Unauthorized logs out and discards the summary.
                when (val result = api.summary(cfg, access)) {
                    is SummaryResult.Available -> {
                        _state.update { state ->
                            state.copy(
                                auth = AuthUiState.LoggedIn,
                                summary = SummaryUiState.Available(result.data),
                                summaryUpdatedAt = System.currentTimeMillis()
                            )
                        }
                        PersistentLogger.info("SUMMARY", "refresh_available", mapOf("source" to source), getApplication())
                    }
                    is SummaryResult.Unavailable -> {
                        _state.update { state ->
                            state.copy(
                                auth = AuthUiState.LoggedIn,
                                summary = SummaryUiState.Unavailable(result.message),
                                summaryUpdatedAt = System.currentTimeMillis()
                            )
                        }
                        PersistentLogger.warn(
                            "SUMMARY",
                            "refresh_unavailable",
                            mapOf("source" to source, "message" to result.message),
                            getApplication()
                        )
                    }
                    is SummaryResult.Unauthorized -> {
                        // An Unauthorized answer from the API clears stored auth, even though a
                        // token was just obtained.
                        authRepo.logout()
                        _state.update {
                            it.copy(
                                auth = AuthUiState.LoggedOut,
                                summary = SummaryUiState.Idle,
                                message = result.message
                            )
                        }
                        PersistentLogger.warn(
                            tag = "AUTH",
                            event = "api_unauthorized_logout",
                            data = mapOf("source" to source, "message" to result.message),
                            context = getApplication()
                        )
                    }
                    is SummaryResult.Error -> {
                        _state.update { state ->
                            state.copy(
                                auth = AuthUiState.LoggedIn,
                                summary = SummaryUiState.Error(result.message),
                                summaryUpdatedAt = System.currentTimeMillis()
                            )
                        }
                        PersistentLogger.warn(
                            "SUMMARY",
                            "refresh_error",
                            mapOf("source" to source, "message" to result.message),
                            getApplication()
                        )
                    }
                }
            } finally {
                // Reset in finally, so an exception or a cancellation cannot leave later refreshes
                // blocked.
                isRefreshingSummary = false
            }
        }
    }

    /**
     * Token errors here change only auth and message; the summary is left as is, and return@launch
     * skips both the API call and the refresh.
     */
    fun start() {
        viewModelScope.launch {
            val cfg = _state.value.config
            val access = runCatching { authRepo.getFreshAccessTokenOrThrow() }.getOrElse {
                if (it is SessionExpiredException || it is NotLoggedIn) {
                    _state.update { state ->
                        state.copy(auth = AuthUiState.LoggedOut, message = it.message ?: "Login nötig")
                    }
                } else {
                    _state.update { state ->
                        state.copy(
                            auth = AuthUiState.LoggedIn,
                            message = it.message ?: "Anmeldung ist derzeit nicht verfügbar."
                        )
                    }
                }
                return@launch
            }

            // Conflict is reported as a plain message, not as an error, and auth is left
            // unchanged.
            when (val result = api.start(cfg, access)) {
                is ApiActionResult.Success -> _state.update { it.copy(message = "Gestartet ⏱️") }
                is ApiActionResult.Conflict -> _state.update { it.copy(message = "Läuft bereits") }
                is ApiActionResult.Unauthorized -> {
                    authRepo.logout()
                    PersistentLogger.warn("AUTH", "start_unauthorized_logout", context = getApplication())
                    _state.update {
                        it.copy(
                            auth = AuthUiState.LoggedOut,
                            summary = SummaryUiState.Idle,
                            message = "Sitzung abgelaufen. Bitte neu anmelden."
                        )
                    }
                }
                is ApiActionResult.Error -> _state.update { it.copy(message = "Start fehlgeschlagen: ${result.message}") }
            }
            // The refresh runs after every API outcome, including Unauthorized and Error.
            refreshSummary("post_start")
        }
    }

    /**
     * Same as start, but with the stop endpoint and its own messages; token handling and the
     * refresh afterwards are identical.
     */
    fun stop() {
        viewModelScope.launch {
            val cfg = _state.value.config
            val access = runCatching { authRepo.getFreshAccessTokenOrThrow() }.getOrElse {
                if (it is SessionExpiredException || it is NotLoggedIn) {
                    _state.update { state ->
                        state.copy(auth = AuthUiState.LoggedOut, message = it.message ?: "Login nötig")
                    }
                } else {
                    _state.update { state ->
                        state.copy(
                            auth = AuthUiState.LoggedIn,
                            message = it.message ?: "Anmeldung ist derzeit nicht verfügbar."
                        )
                    }
                }
                return@launch
            }

            when (val result = api.stop(cfg, access)) {
                is ApiActionResult.Success -> _state.update { it.copy(message = "Gestoppt 🧾") }
                is ApiActionResult.Conflict -> _state.update { it.copy(message = "War bereits gestoppt") }
                is ApiActionResult.Unauthorized -> {
                    authRepo.logout()
                    PersistentLogger.warn("AUTH", "stop_unauthorized_logout", context = getApplication())
                    _state.update {
                        it.copy(
                            auth = AuthUiState.LoggedOut,
                            summary = SummaryUiState.Idle,
                            message = "Sitzung abgelaufen. Bitte neu anmelden."
                        )
                    }
                }
                is ApiActionResult.Error -> _state.update { it.copy(message = "Stop fehlgeschlagen: ${result.message}") }
            }
            refreshSummary("post_stop")
        }
    }

    /**
     * Preference keys inside the "app_updates" file.
     */
    companion object {
        private const val KEY_IGNORED_VERSION_CODE = "ignored_version_code"
        private const val KEY_POPUP_SEEN_VERSION_CODE = "popup_seen_version_code"
    }
}
