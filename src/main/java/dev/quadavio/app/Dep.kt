package dev.quadavio.app

// A dependency: the project it points at, its slug, its kind, and whether its
// file may be downloaded from outside the host site.
internal class Dep(val project: Project, val slug: String, val kind: String, val dist: Boolean = true)
