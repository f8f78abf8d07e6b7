/*
 * Declares an exception whose fixed German message asks for a new sign-in.
 */
package de.gartevio.iotimelord.data

class SessionExpiredException : Exception("Sitzung abgelaufen. Bitte neu anmelden.")
