/*
 * Models four outcomes of fetching a summary: only Available carries the decoded response, and the
 * others carry just a message; being sealed, a when over it can be exhaustive.
 */
package de.gartevio.iotimelord.data

sealed class SummaryResult {
    data class Available(val data: SummaryResponse) : SummaryResult()
    data class Unavailable(val message: String) : SummaryResult()
    data class Unauthorized(val message: String) : SummaryResult()
    data class Error(val message: String) : SummaryResult()
}
