/*
 * Plain value record with an id, name, picture string and two Long values.
 */
package dev.quadavio.app

data class Inst(val id: String, val name: String, val pic: String, val made: Long, val played: Long)
