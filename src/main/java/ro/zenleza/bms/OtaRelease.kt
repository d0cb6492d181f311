/*
 * Immutable description of one firmware release, whose id and version feed the offer keys.
 */
package ro.zenleza.bms

data class OtaRelease(val id: Int, val version: String, val channel: String, val status: String, val notes: String)
