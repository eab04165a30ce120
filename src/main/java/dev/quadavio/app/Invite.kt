/*
 * Value record of an optional world and an optional server, plus a Long.
 */
package dev.quadavio.app

data class Invite(val world: String?, val server: String?, val at: Long)
