/*
 * Keeps the app's user settings in a private SharedPreferences file. Each property reads its key
 * on every get and writes it back with apply on every set. Shader and render distance can be set
 * per instance under keys ending in ":" plus the instance id, while the instance "main" reads and
 * writes the global keys instead. The name check in the companion is pure and does not touch
 * storage.
 */
package dev.quadavio.app

import android.content.Context

/** Small persistent settings. */
class Prefs(c: Context) {
    private val p = c.getSharedPreferences("tint", Context.MODE_PRIVATE)

    /**
     * A missing or null stored name reads as "".
     */
    var name: String
        get() = p.getString("name", "") ?: ""
        set(v) = p.edit().putString("name", v).apply()

    var updateDismissed: Long
        get() = p.getLong("updateDismissed", 0)
        set(v) = p.edit().putLong("updateDismissed", v).apply()
    /**
     * Reads as 8 until a value has been stored.
     */
    var renderDistance: Int
        get() = p.getInt("renderDistance", 8)
        set(v) = p.edit().putInt("renderDistance", v).apply()
    var shader: String
        get() = p.getString("shader", "") ?: ""
        set(v) = p.edit().putString("shader", v).apply()

    // Per-instance settings; "main" uses the global values.
    fun shaderOf(inst: String): String = if (inst == "main") shader
        else p.getString("shader:$inst", "") ?: ""
    fun setShader(inst: String, v: String) {
        if (inst == "main") shader = v else p.edit().putString("shader:$inst", v).apply()
    }

    /**
     * An instance with no value of its own follows the current global value, so with a global of
     * 12 it reads 12 until setRender stores its own number; shaderOf instead falls back to "".
     */
    fun renderOf(inst: String): Int = if (inst == "main") renderDistance
        else p.getInt("renderDistance:$inst", renderDistance)
    fun setRender(inst: String, v: Int) {
        if (inst == "main") renderDistance = v else p.edit().putInt("renderDistance:$inst", v).apply()
    }
    fun forget(inst: String) {                    // delete an instance's remembered settings
        // "main" is skipped, so calling forget on it leaves the global shader and render distance
        // untouched.
        if (inst != "main") p.edit().remove("shader:$inst").remove("renderDistance:$inst").apply()
    }
    var fps: Int
        get() = p.getInt("fps", 60)
        set(v) = p.edit().putInt("fps", v).apply()
    var reports: Boolean
        get() = p.getBoolean("reports", true)
        set(v) = p.edit().putBoolean("reports", v).apply()
    /** Invitations, stored as a JSON array. */
    var invites: String
        get() = p.getString("invites", "[]") ?: "[]"
        set(v) = p.edit().putString("invites", v).apply()
    var firstSeen: Long
        get() = p.getLong("firstSeen", 0)
        set(v) = p.edit().putLong("firstSeen", v).apply()
    var lastSeenDay: Long
        get() = p.getLong("lastSeenDay", 0)
        set(v) = p.edit().putLong("lastSeenDay", v).apply()
    var tapAct: Boolean
        get() = p.getBoolean("tapAct", true)
        set(v) = p.edit().putBoolean("tapAct", v).apply()
    var buttonSize: Int
        get() = p.getInt("buttonSize", 100)
        set(v) = p.edit().putInt("buttonSize", v).apply()
    var buttonOpacity: Int
        get() = p.getInt("buttonOpacity", 100)
        set(v) = p.edit().putInt("buttonOpacity", v).apply()

    companion object {
        // Accepts 3 to 16 ASCII letters, digits or underscores, so "ab_1" passes while "ab" and
        // "a-b" fail.
        fun validName(s: String): Boolean =
            s.length in 3..16 && s.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' }
    }
}
