/*
 * Holds a token string together with an AppUser value.
 */
package ro.zenleza.bms

data class LoginSession(val token: String, val user: AppUser)
