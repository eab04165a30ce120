/*
 * Closed set of launch requests; each case carries only the data that request needs.
 */
package dev.quadavio.app

sealed interface Launch {
    data class Room(val code: String) : Launch
    data object EditHud : Launch
    data object TouchSettings : Launch
    data class Open(val folder: String) : Launch
    data class Join(val address: String) : Launch
    data class Create(val folder: String, val title: String, val seed: Long?, val creative: Boolean) : Launch
}
