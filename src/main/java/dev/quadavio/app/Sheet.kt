/*
 * Defines a closed set of sheet kinds: objects need no data, and data classes carry the value the
 * sheet shows, so an exhaustive when over Sheet must handle each case.
 */
package dev.quadavio.app

// A sheet the app can show.
sealed interface Sheet {
    data object AddServer : Sheet
    data class ServerInfo(val server: Server) : Sheet
    data class WorldInfo(val world: World) : Sheet
    data class Rename(val world: World) : Sheet
    data class DeleteWorld(val world: World) : Sheet
    data class Friend(val code: String) : Sheet
    data class Codes(val codes: List<String>) : Sheet
    data object NewWorld : Sheet
    data object Name : Sheet
    data object Notices : Sheet
    data object Account : Sheet
    data class SignIn(val tab: Int) : Sheet
    data object DeleteAccount : Sheet
    data class PickInstance(val into: Boolean) : Sheet
    data class ModInfo(val mod: Mod) : Sheet
    /**
     * The full package name is needed because inside this interface the bare name Project means
     * this nested class.
     */
    data class Project(val p: dev.quadavio.app.Project) : Sheet
    data object NewInstance : Sheet
    data class EditInstance(val id: String) : Sheet
    data class DeleteInstance(val id: String) : Sheet
    data class RemoveWith(val parent: String, val packs: List<Pair<String, String>>) : Sheet
}
