/*
 * Holds one server entry as an immutable value; as a data class it compares by all five fields,
 * and own is false unless given.
 */
package dev.quadavio.app

data class Server(
    val name: String,
    val address: String,
    val description: String,
    val tags: List<String>,
    val own: Boolean = false,
)
