/*
 * Signs in by name and trimmed code on the IO dispatcher.
 */
package dev.quadavio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.quadavio.app.Account
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun signInFromCode(ctx: Context, name: String, code: MutableState<String>): List<String> {
    // Exceptions propagate to the caller; the empty list is returned only after signInCode
    // completes.
    withContext(Dispatchers.IO) { Account.signInCode(ctx, name, code.value.trim()) }; return emptyList()
}
