/*
 * Registers an account off the main thread using the current password and returns the second
 * element of the result pair.
 */
package dev.quadavio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.quadavio.app.Account
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun registerFromSignIn(ctx: Context, name: String, pw: MutableState<String>): List<String> =
    withContext(Dispatchers.IO) { Account.register(ctx, name, pw.value).second }
