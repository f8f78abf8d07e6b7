/*
 * Immutable value holder grouping the issuer, API base, client id, scope and redirect URI strings.
 */
package de.gartevio.iotimelord.data

data class AppConfig(
    val issuer: String,
    val apiBase: String,
    val clientId: String,
    val scope: String,
    val redirectUri: String
)
