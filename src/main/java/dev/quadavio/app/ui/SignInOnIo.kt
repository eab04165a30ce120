package dev.quadavio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.quadavio.app.Account
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs signIn on the IO dispatcher (suspend helper); yields an empty list once it returns. */
internal suspend fun signInOnIo(
    ctx: Context,
    name: String,
    pw: MutableState<String>,
): List<String> {
    // signIn runs on the IO dispatcher; if it throws, the exception propagates and no list is
    // returned.
    withContext(Dispatchers.IO) { Account.signIn(ctx, name, pw.value) }
    return emptyList()
}
