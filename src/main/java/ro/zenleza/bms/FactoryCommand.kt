/*
 * Describes one command: title, explanation, method name, JSON parameters and optional I/O
 * settings.
 */
package ro.zenleza.bms

import org.json.JSONObject

data class FactoryCommand(val title: String, val explanation: String, val method: String, val params: JSONObject = JSONObject(), val ioInput: Boolean? = null, val ioFunction: Int? = null)
