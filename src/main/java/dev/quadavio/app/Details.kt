package dev.quadavio.app

// Extra project fields read for the details window.
data class Details(val body: String, val licence: String, val licenceUrl: String, val source: String)
