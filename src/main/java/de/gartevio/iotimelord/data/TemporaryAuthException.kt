/*
 * Exception with a fixed German message saying sign-in is currently unavailable.
 */
package de.gartevio.iotimelord.data

class TemporaryAuthException : Exception("Anmeldung ist derzeit nicht verfügbar. Bitte später erneut versuchen.")
