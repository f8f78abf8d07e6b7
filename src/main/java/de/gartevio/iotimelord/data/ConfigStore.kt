/*
 * Builds one AppConfig from string resources at construction and returns that same instance from
 * every load call, so values never change for the store's lifetime.
 */
package de.gartevio.iotimelord.data

import android.content.Context
import de.gartevio.iotimelord.R

/**
 * Liefert fixe App-Defaults.
 */
class ConfigStore(context: Context) {
    private val defaults = AppConfig(
        issuer = context.getString(R.string.default_issuer),
        apiBase = context.getString(R.string.default_api_base),
        clientId = context.getString(R.string.default_client_id),
        scope = context.getString(R.string.default_scope),
        redirectUri = context.getString(R.string.default_redirect_uri)
    )

    fun load(): AppConfig = defaults
    @Suppress("unused")
    fun resetToDefaults() { /* no-op */ }
    @Suppress("unused")
    fun save(@Suppress("UNUSED_PARAMETER") cfg: AppConfig) { /* no-op */ }
}
