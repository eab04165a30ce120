/*
 * An immutable record of eight text fields describing one mod, compared by value.
 */
package dev.quadavio.app

data class Mod(
    val id: String, val name: String, val version: String, val by: String,
    val licence: String, val source: String, val description: String, val readme: String,
)
