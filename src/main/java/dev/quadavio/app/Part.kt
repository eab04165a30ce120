/*
 * Holds a source with its kinds, read and total counts, a started flag and an error text.
 */
package dev.quadavio.app

data class Part(val src: String, val kinds: List<String>, val read: Int = 0, val total: Long = 0, val started: Boolean = false, val error: String = "")
