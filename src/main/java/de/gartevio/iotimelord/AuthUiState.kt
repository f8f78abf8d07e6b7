/*
 * Represents authentication as one of three states: checking, logged out, or logged in.
 */
package de.gartevio.iotimelord

sealed class AuthUiState {
    data object Checking : AuthUiState()
    data object LoggedOut : AuthUiState()
    data object LoggedIn : AuthUiState()
}
