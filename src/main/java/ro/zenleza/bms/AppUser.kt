/*
 * Immutable profile of the signed-in user: name, email, company and role.
 */
package ro.zenleza.bms

data class AppUser(
    val name: String,
    val email: String,
    val company: String,
    val role: String
)
