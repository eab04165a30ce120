package dev.quadavio.app

/** A resource pack file, whether it is switched on, its title, picture and size. */
data class Pack(
    val file: String,
    val on: Boolean,
    val title: String,
    val picture: String,
    val size: Long,
)
