/*
 * Declares an exception with a fixed German message for a missing login.
 */
package de.gartevio.iotimelord.data

class NotLoggedIn : Exception("Nicht eingeloggt")
