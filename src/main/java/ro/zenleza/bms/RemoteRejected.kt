/*
 * Thrown when the Master explicitly refuses a remote command.
 */
package ro.zenleza.bms

class RemoteRejected(message: String) : Exception(message)
