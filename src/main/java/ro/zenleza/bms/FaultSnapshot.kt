/*
 * One device's fault sample, with its validity, severity, time, key and text.
 */
package ro.zenleza.bms

data class FaultSnapshot(val valid: Boolean, val active: Boolean, val critical: Boolean, val sampleTs: Long, val key: String, val text: String)
