/*
 * Lists the five tabs; their declared order sets each ordinal.
 */
package dev.quadavio.app

enum class Tab { Home, Play, Library, Discover, Settings }
