/*
 * Four battery states; BatteryStatusClassifier picks one from measured current.
 */
package ro.zenleza.bms

enum class BatteryStatus { CHARGING, MAINTAINING, DISCHARGING, IDLE }
