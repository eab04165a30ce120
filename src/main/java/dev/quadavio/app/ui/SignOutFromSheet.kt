/*
 * Signs out on the IO dispatcher, then updates app state; the state changes only if signOut does
 * not throw.
 */
package dev.quadavio.app.ui

import android.content.Context
import dev.quadavio.app.Account
import dev.quadavio.app.AppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun signOutFromSheet(state: AppState, ctx: Context) {
    withContext(Dispatchers.IO) { Account.signOut(ctx) }; state.signedOut("Signed out")
}
