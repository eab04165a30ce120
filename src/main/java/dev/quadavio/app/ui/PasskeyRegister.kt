/*
 * Registers a passkey under the trimmed name; returns the second element of the pair, or null when
 * registration returns null.
 */
package dev.quadavio.app.ui

import android.app.Activity
import androidx.compose.runtime.MutableState
import dev.quadavio.app.Account

internal suspend fun passkeyRegister(activity: Activity, name: MutableState<String>): List<String>? {
        val nm = name.value.trim()
        val r = Account.registerPasskey(activity, nm) ?: return null
        return r.second
    }
