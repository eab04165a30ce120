package dev.quadavio.app

import java.io.File

/** A single-player world save on this device (one saves/<folder>/). */
data class World(
    val folder: String,
    val title: String,
    val lastPlayed: Long,
    val creative: Boolean,
    val icon: File?,
)
