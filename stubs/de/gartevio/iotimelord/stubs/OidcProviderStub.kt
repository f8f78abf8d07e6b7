// Stand-in for the OIDC provider, a sign-in service (README, "Stand-ins"): a plain provider behind
// StubBackend for the issuer https://login.example/realms/io. It serves the discovery document,
// approves every authorization request at once, and issues random tokens for the authorization
// code and refresh token grants. Runs can end the sessions (revoke all tokens) or make it
// unavailable.
package de.gartevio.iotimelord.stubs

import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class OidcProviderStub {
    private val codes = mutableSetOf<String>()
    private val refreshTokens = mutableSetOf<String>()
    private val accessTokens = mutableSetOf<String>()

    /** Lifetime of new access tokens; AppAuth refreshes one that has less than a minute left. */
    @Volatile var accessTokenSeconds = 3600L
    /** When true, every endpoint answers 503. */
    @Volatile var unavailable = false
    /** When true, the authorization endpoint answers with error=access_denied. */
    @Volatile var denyAuthorization = false

    @Synchronized fun reset() {
        codes.clear(); refreshTokens.clear(); accessTokens.clear()
        accessTokenSeconds = 3600L; unavailable = false; denyAuthorization = false
    }

    /** The sessions end: no token issued so far is accepted any more. */
    @Synchronized fun endSessions() {
        refreshTokens.clear(); accessTokens.clear()
    }

    @Synchronized fun isValidAccessToken(token: String) = token in accessTokens

    @Synchronized fun handle(request: RecordedRequest, path: String): MockResponse {
        if (unavailable) return MockResponse().setResponseCode(503).setBody("temporarily unavailable")
        return when (path) {
            "$REALM/.well-known/openid-configuration" -> json(200, discovery())
            "$REALM/protocol/openid-connect/auth" -> authorize(request)
            "$REALM/protocol/openid-connect/token" -> token(form(request.body.readUtf8()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun discovery() = buildJsonObject {
        put("issuer", ISSUER)
        put("authorization_endpoint", "$ISSUER/protocol/openid-connect/auth")
        put("token_endpoint", "$ISSUER/protocol/openid-connect/token")
        put("jwks_uri", "$ISSUER/protocol/openid-connect/certs")
        putJsonArray("response_types_supported") { add("code") }
        putJsonArray("subject_types_supported") { add("public") }
        putJsonArray("id_token_signing_alg_values_supported") { add("RS256") }
    }.toString()

    private fun authorize(request: RecordedRequest): MockResponse {
        val url = ("https://${StubBackend.LOGIN_HOST}" + request.path).toHttpUrl()
        val redirect = url.queryParameter("redirect_uri")?.toHttpUrl()?.newBuilder()
            ?: return MockResponse().setResponseCode(400)
        url.queryParameter("state")?.let { redirect.addQueryParameter("state", it) }
        if (denyAuthorization) {
            redirect.addQueryParameter("error", "access_denied")
        } else {
            val code = UUID.randomUUID().toString()
            codes += code
            redirect.addQueryParameter("code", code)
        }
        return MockResponse().setResponseCode(302).setHeader("Location", redirect.build().toString())
    }

    private fun token(params: Map<String, String>): MockResponse {
        val refreshToken = when (params["grant_type"]) {
            // Each code is good for one exchange.
            "authorization_code" -> if (codes.remove(params["code"])) UUID.randomUUID().toString() else null
            "refresh_token" -> params["refresh_token"]?.takeIf { it in refreshTokens }
            else -> null
        } ?: return json(400, """{"error":"invalid_grant"}""")
        refreshTokens += refreshToken
        val accessToken = UUID.randomUUID().toString()
        accessTokens += accessToken
        return json(200, buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "Bearer")
            put("expires_in", accessTokenSeconds)
            put("refresh_token", refreshToken)
        }.toString())
    }

    private fun form(body: String): Map<String, String> = body.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    companion object {
        private const val REALM = "/realms/io"
        const val ISSUER = "https://${StubBackend.LOGIN_HOST}$REALM"
    }
}
