/*
 * Adds a passkey, reporting success by toast and failure through the caller's error state.
 */
package dev.quadavio.app.ui

import android.app.Activity
import androidx.compose.runtime.MutableState
import dev.quadavio.app.Account
import dev.quadavio.app.AppState

suspend fun addPasskeyFromSheet(activity: Activity, state: AppState, error: MutableState<String>) {
    try {
        // No toast is shown when addPasskey returns false.
        if (Account.addPasskey(activity)) state.toast("Passkey added")
    } catch (e: Exception) {
        error.value = e.message ?: "Something went wrong."
    }
}
