package dev.quadavio.app

// One mod in the instance; [on] tells whether it is enabled.
data class TintMod(
    val id: String,
    val name: String,
    val file: String,
    val on: Boolean,
)
