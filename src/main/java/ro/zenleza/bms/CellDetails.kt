/*
 * Pairs a cell's index with its voltage; holds no logic.
 */
package ro.zenleza.bms

data class CellDetails(val index:Int, val voltage:Double)
