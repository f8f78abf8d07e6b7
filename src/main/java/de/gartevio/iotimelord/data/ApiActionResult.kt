/*
 * Sealed result of an API action, so a when over success, unauthorized, conflict and
 * message-carrying error can be exhaustive.
 */
package de.gartevio.iotimelord.data

sealed class ApiActionResult {

    data object Success : ApiActionResult()

    data object Unauthorized : ApiActionResult()

    data object Conflict : ApiActionResult()

    data class Error(val message: String) : ApiActionResult()
}
