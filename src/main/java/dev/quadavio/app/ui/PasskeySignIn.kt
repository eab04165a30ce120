/*
 * Passkey sign-in: an empty list on a non-null result, otherwise null.
 */
package dev.quadavio.app.ui

import android.app.Activity
import dev.quadavio.app.Account

internal suspend fun passkeySignIn(activity: Activity): List<String>? = if (Account.signInPasskey(activity) != null) emptyList() else null
