/*
 * Fleet device counts by state; updating defaults to zero when not given.
 */
package ro.zenleza.bms

data class FleetStats(val total: Int, val online: Int, val fault: Int, val offline: Int, val updating: Int = 0)
