/*
 * Immutable description of one published app release, as read from the update manifest.
 */
package ro.zenleza.bms

data class AppRelease(
    val code: Long,
    val version: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val minSdk: Int,
    val packageName: String,
    val notes: String,
)
