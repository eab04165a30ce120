package dev.quadavio.app

/** An available update, from the downloads manifest on the website. */
data class Update(
    val version: String,
    val code: Long,
    val url: String,
    val size: Long,
)
