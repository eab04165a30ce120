package dev.quadavio.app

// What installing a project needs: projects installed along with it, names the
// user has to get themselves, and built-in features it relies on.
data class Reqs(
    val also: List<Project> = emptyList(),
    val needs: List<String> = emptyList(),
    val builtin: List<String> = emptyList(),
)
