/*
 * Runs an OpenID Connect login through AppAuth and keeps the resulting session in AuthStore. The
 * login fetches the issuer's discovery document, builds a browser intent for the code flow,
 * exchanges the returned code for tokens and stores the AuthState. Later token requests read that
 * state, let AppAuth refresh it if needed, and write it back. Each AppAuth callback is turned into
 * a suspend function with suspendCoroutine, so failures become exceptions, and every step is
 * logged through PersistentLogger.
 */
package de.gartevio.iotimelord.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import de.gartevio.iotimelord.diagnostics.PersistentLogger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

/**
 * Kapselt den OIDC-Login über AppAuth und die gespeicherte Session.
 */
class AuthRepository(
    private val context: Context,
    private val authStore: AuthStore,
) {

    /**
     * Created on first use, then reused for every authorization intent, token exchange and refresh
     * made by this repository.
     */
    private val authService: AuthorizationService by lazy { AuthorizationService(context) }

    /**
     * Erstellt einen vorkonfigurierten Auth-Intent für den OIDC-Login.
     *
     * @param forceConsent wenn true: fordert mit prompt=consent erneut die Zustimmung an.
     */
    suspend fun createAuthorizationIntent(cfg: AppConfig, forceConsent: Boolean): Intent {
        PersistentLogger.info(
            tag = "OIDC",
            event = "create_authorization_intent",
            data = mapOf(
                "issuer" to cfg.issuer,
                "clientId" to cfg.clientId,
                "redirectUri" to cfg.redirectUri,
                "forceConsent" to forceConsent,
            ),
            context = context,
        )
        // Discovery runs again on every login attempt; if it fails, a RuntimeException with a
        // user-facing message is thrown before any intent exists.
        val svcConfig = fetchServiceConfiguration(cfg.issuer)
        // The CODE response type means the intent yields no tokens itself; they arrive only
        // through the exchange in handleAuthResponse.
        val req = AuthorizationRequest.Builder(
            svcConfig,
            cfg.clientId,
            ResponseTypeValues.CODE,
            Uri.parse(cfg.redirectUri),
        ).setScope(cfg.scope).apply {
            // prompt=consent makes the provider show the consent screen again; shouldForceConsent
            // supplies this flag when no refresh token is stored.
            if (forceConsent) setPrompt("consent")
        }.build()
        // The result of this intent comes back as the Intent that the caller passes to
        // handleAuthResponse.
        return authService.getAuthorizationRequestIntent(req)
    }

    /**
     * Schließt den OAuth-Flow ab, tauscht den Code gegen Tokens und speichert den AuthState.
     */
    suspend fun handleAuthResponse(data: Intent?): Result<Unit> = withContext(Dispatchers.IO) {
        // Both values are parsed from the same intent; a null intent leaves both null and ends in
        // the empty-response branch below.
        val resp = data?.let { AuthorizationResponse.fromIntent(it) }
        val ex = data?.let { AuthorizationException.fromIntent(it) }
        // The error is checked first, so a provider error wins even if a response could also be
        // parsed.
        if (ex != null) {
            PersistentLogger.warn(
                tag = "OIDC",
                event = "auth_response_error",
                data = mapOf(
                    "type" to ex.type,
                    "code" to ex.code,
                    "error" to ex.error,
                    "description" to ex.errorDescription,
                ),
                context = context,
            )
            return@withContext Result.failure(RuntimeException("Anmeldung fehlgeschlagen. Bitte erneut versuchen."))
        }
        if (resp == null) {
            PersistentLogger.warn(
                tag = "OIDC",
                event = "auth_response_empty",
                context = context,
            )
            return@withContext Result.failure(RuntimeException("Anmeldung konnte nicht abgeschlossen werden."))
        }

        // This state holds only the authorization response; it has no tokens until update runs
        // with the token response.
        val state = AuthState(resp, null)
        val tokenReq = resp.createTokenExchangeRequest()
        // A failed exchange throws out of withContext instead of returning Result.failure, and
        // nothing is stored in that case.
        val tokenResp = performTokenRequest(tokenReq)
        state.update(tokenResp, null)
        // The state is written only after the tokens are merged in, so the store never holds a
        // state without a token response from this flow.
        authStore.write(state)
        PersistentLogger.info(
            tag = "OIDC",
            event = "auth_response_success",
            context = context,
        )
        Result.success(Unit)
    }

    /**
     * Löscht die Session.
     */
    fun logout() {
        PersistentLogger.info("AUTH", "auth_store_clear", context = context)
        // Only the local session is removed; no call reaches the provider.
        authStore.clear()
    }

    /**
     * True, wenn ein AuthState vorhanden ist.
     */
    fun hasAuthState(): Boolean = authStore.read() != null

    /**
     * Liefert ein frisches Access Token oder wirft sprechende Fehler.
     */
    suspend fun getFreshAccessTokenOrThrow(): String {
        // An empty store throws NotLoggedIn rather than attempting any network call.
        val state = authStore.read() ?: throw NotLoggedIn()
        val token = refreshIfNeeded(state)
        // The state is written back because a refresh may have replaced its tokens; if
        // refreshIfNeeded throws, this write is skipped.
        authStore.write(state)
        return token
    }

    /**
     * True, wenn ein Refresh Token fehlt und daher ein consent-prompt sinnvoll ist.
     */
    fun shouldForceConsent(): Boolean {
        // No stored state counts as needing consent, e.g. on the first login; a state with a null
        // or blank refresh token does too.
        val state = authStore.read() ?: return true
        return state.refreshToken.isNullOrBlank()
    }

    /**
     * performActionWithFreshTokens passes back the current access token if it is still valid, and
     * otherwise refreshes it without a client secret and updates the given state first.
     */
    private suspend fun refreshIfNeeded(state: AuthState): String {
        return suspendCoroutine { cont ->
            state.performActionWithFreshTokens(
                authService,
                NoClientAuthentication.INSTANCE,
            ) { accessToken, _, ex ->
                if (ex != null) {
                    // This choice decides whether the session is dropped or kept for a later
                    // retry.
                    if (isSessionExpired(ex)) {
                        // The store is cleared before resuming, so hasAuthState already returns
                        // false when the caller sees SessionExpiredException.
                        authStore.clear()
                        PersistentLogger.warn(
                            tag = "OIDC",
                            event = "refresh_failed_session_expired",
                            data = mapOf(
                                "type" to ex.type,
                                "code" to ex.code,
                                "error" to ex.error,
                                "description" to ex.errorDescription,
                            ),
                            context = context,
                        )
                        cont.resumeWithException(SessionExpiredException())
                    } else {
                        PersistentLogger.warn(
                            tag = "OIDC",
                            event = "refresh_failed_temporary",
                            data = mapOf(
                                "type" to ex.type,
                                "code" to ex.code,
                                "error" to ex.error,
                                "description" to ex.errorDescription,
                                "cause" to (ex.cause?.javaClass?.simpleName),
                            ),
                            context = context,
                        )
                        // The stored state is kept, so a later call to getFreshAccessTokenOrThrow
                        // can try the refresh again.
                        cont.resumeWithException(TemporaryAuthException())
                    }
                } else if (accessToken.isNullOrBlank()) {
                    // A callback with no exception but a missing token is treated as temporary and
                    // leaves the stored state alone.
                    PersistentLogger.warn(
                        tag = "OIDC",
                        event = "refresh_empty_access_token",
                        context = context,
                    )
                    cont.resumeWithException(TemporaryAuthException())
                } else {
                    PersistentLogger.info(
                        tag = "OIDC",
                        event = "refresh_success",
                        context = context,
                    )
                    cont.resume(accessToken)
                }
            }
        }
    }

    /**
     * Only OAuth errors from the token endpoint count as an expired session, for example a
     * rejected refresh token; every other type returns false.
     */
    private fun isSessionExpired(ex: AuthorizationException): Boolean {
        if (ex.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR) return true
        // Netzwerkfehler zählen nicht als abgelaufene Session.
        return false
    }

    private suspend fun fetchServiceConfiguration(issuer: String): AuthorizationServiceConfiguration {
        return suspendCoroutine { cont ->
            PersistentLogger.info(
                tag = "OIDC",
                event = "fetch_service_configuration",
                data = mapOf("issuer" to issuer),
                context = context,
            )
            // AppAuth loads the issuer's discovery document from its well-known path and answers
            // through the callback below.
            AuthorizationServiceConfiguration.fetchFromIssuer(
                Uri.parse(issuer)
            ) { config, ex ->
                if (ex != null) {
                    PersistentLogger.warn(
                        tag = "OIDC",
                        event = "fetch_service_configuration_error",
                        data = mapOf(
                            "type" to ex.type,
                            "code" to ex.code,
                            "error" to ex.error,
                            "description" to ex.errorDescription,
                        ),
                        context = context,
                    )
                    // The error and empty cases use the same user message; the details go only to
                    // the log.
                    cont.resumeWithException(RuntimeException("Anmeldung ist derzeit nicht verfügbar. Bitte später erneut versuchen."))
                } else if (config == null) {
                    PersistentLogger.warn(
                        tag = "OIDC",
                        event = "fetch_service_configuration_empty",
                        context = context,
                    )
                    cont.resumeWithException(RuntimeException("Anmeldung ist derzeit nicht verfügbar. Bitte später erneut versuchen."))
                } else {
                    cont.resume(config)
                }
            }
        }
    }

    private suspend fun performTokenRequest(request: TokenRequest): TokenResponse =
        suspendCoroutine { cont ->
        PersistentLogger.info(
            tag = "OIDC",
            event = "token_request_start",
            context = context,
        )
        // The exchange sends no client secret; an error and an empty response both end in the same
        // user-facing RuntimeException.
        authService.performTokenRequest(request, NoClientAuthentication.INSTANCE) { response, ex ->
            if (ex != null) {
                PersistentLogger.warn(
                    tag = "OIDC",
                    event = "token_request_error",
                    data = mapOf(
                        "type" to ex.type,
                        "code" to ex.code,
                        "error" to ex.error,
                        "description" to ex.errorDescription,
                    ),
                    context = context,
                )
                cont.resumeWithException(RuntimeException("Anmeldung konnte nicht abgeschlossen werden."))
            } else if (response == null) {
                PersistentLogger.warn(
                    tag = "OIDC",
                    event = "token_request_empty",
                    context = context,
                )
                cont.resumeWithException(RuntimeException("Anmeldung konnte nicht abgeschlossen werden."))
            } else {
                PersistentLogger.info(
                    tag = "OIDC",
                    event = "token_request_success",
                    context = context,
                )
                cont.resume(response)
            }
        }
    }
}
