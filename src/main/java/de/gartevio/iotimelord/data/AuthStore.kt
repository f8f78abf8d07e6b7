/*
 * Persists an AppAuth AuthState as JSON under the single "authState" key in encrypted preferences,
 * with keys encrypted by AES256-SIV and values by AES256-GCM.
 */
package de.gartevio.iotimelord.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import net.openid.appauth.AuthState

class AuthStore(context: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context, "io_timelord_auth",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Returns null both when nothing is stored and when stored JSON fails to deserialize, so a
     * corrupt entry looks like a logout.
     */
    fun read(): AuthState? =
        prefs.getString("authState", null)?.let { try { AuthState.jsonDeserialize(it) } catch (e: Exception) { null } }

    fun write(state: AuthState) { prefs.edit().putString("authState", state.jsonSerializeString()).apply() }
    fun clear() { prefs.edit().remove("authState").apply() }
}
