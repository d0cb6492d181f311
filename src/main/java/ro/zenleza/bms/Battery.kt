/*
 * Immutable snapshot of one battery; ota, both availability flags and fault have defaults, so
 * callers may omit them.
 */
package ro.zenleza.bms

data class Battery(
    val id: String, val serial: String, val name: String, val model: String,
    val status: String, val statusTone: String, val soc: Double, val powerKw: Double,
    val lastSeenTs: Long, val ota: OtaInfo = OtaInfo(), val socAvailable: Boolean = true,
    val powerAvailable: Boolean = true, val fault: FaultSnapshot? = null
)
