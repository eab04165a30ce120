/*
 * Deletes the account using the typed confirmation text, then signs out; on failure it clears the
 * busy flag and shows the error.
 */
package dev.quadavio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.quadavio.app.Account
import dev.quadavio.app.AppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteAccountFromSheet(
    state: AppState,
    ctx: Context,
    typed: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) { Account.delete(ctx, typed.value.trim()) }
        // Reached only if delete returns without throwing.
        state.signedOut("Account deleted")
    } catch (e: Exception) {
        busy.value = false
        error.value = e.message ?: "Something went wrong."
    }
}
