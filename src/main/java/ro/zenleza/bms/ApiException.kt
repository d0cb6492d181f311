/*
 * Exception that carries a numeric status code alongside its message.
 */
package ro.zenleza.bms

class ApiException(val statusCode: Int, message: String) : Exception(message)
