/*
 * Compares a fault snapshot with the last stored key and time: a fresh new active key gives
 * "active", and a fresh inactive snapshot after a stored key gives "resolved".
 */
package ro.zenleza.bms

object FaultPolicy { fun transition(previous: String?, snapshot: FaultSnapshot, previousTs: Long, now: Long): String? = when {
  !snapshot.valid || snapshot.sampleTs < previousTs || snapshot.sampleTs > now + 5_000 || now - snapshot.sampleTs > 30_000 -> null
  snapshot.active && snapshot.key.isNotBlank() && snapshot.key != previous -> "active"
  !snapshot.active && !previous.isNullOrBlank() -> "resolved"
  else -> null
} }
