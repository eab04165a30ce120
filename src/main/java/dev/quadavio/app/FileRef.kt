package dev.quadavio.app

/** A downloadable file with its size and checksum. `deps` lists its dependencies — empty by default. */
data class FileRef(val name: String, val url: String, val size: Long, val alg: String, val sum: String,
                   val deps: List<String> = emptyList())
