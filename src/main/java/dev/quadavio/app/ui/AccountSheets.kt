/*
 * Compose sheets for the account flow, where the value of s.sheet decides which one shows and each
 * sheet moves to the next by setting it. SignInSheet checks its fields, then hands the work to a
 * suspend call through finish. A returned list of codes there either closes the sheet with a toast
 * or opens CodesSheet with those codes. AccountSheet and DeleteAccountSheet start their work in
 * coroutines and pass remembered MutableState holders rather than plain values. That lets the
 * suspend calls read and set that UI state after the tap's lambda has returned.
 */
package dev.quadavio.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.quadavio.app.Account
import dev.quadavio.app.AppState
import dev.quadavio.app.Prefs
import dev.quadavio.app.Sheet
import kotlinx.coroutines.launch

// The account sheets: sign in or make an account, the recovery codes shown after that, the small
// account panel once you're in, and deleting the account. The passkey calls need an Activity, and
// the sheets get a Context, so the sheets take the activity out of it.

// Capitalization off, autocorrect off, straight ASCII.
private val nameKeys = KeyboardOptions(
    capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
    keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next)
/**
 * Same as nameKeys, but with a password keyboard and a Done key instead of Next.
 */
private val pwKeys = KeyboardOptions(
    capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
    keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity, or returns
 * null. Example: a ContextThemeWrapper around the Activity gives the Activity on the second step.
 * Callers treat null as "do nothing", so the passkey buttons then ignore the tap and show no
 * error.
 */
private fun activity(context: Context): Activity? {
    var c: Context? = context
    while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
    return if (c is Activity) c else null
}

/**
 * One composable serves both tabs. initialTab is read only on the first composition, because
 * remember keeps the first value.
 */
@Composable
fun SignInSheet(s: AppState, initialTab: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(initialTab) }              // 0 sign in, 1 make an account
    // Name, password and code are kept as holders as well as delegated vars, because the suspend
    // calls below get the holders, not the strings.
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val pwState = remember { mutableStateOf("") }
    var password by pwState
    var password2 by remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    var recovery by remember { mutableStateOf(false) }             // show the recovery code box instead
    var err by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    Txt(if (tab == 0) "Sign in" else "Make a Tint account", Type.heading)
    VSpace(16.dp)
    Segmented(listOf("Sign in", "Make account"), tab, { tab = it; err = "" }, Modifier.fillMaxWidth())
    VSpace(20.dp)

    FieldLabel("Name")
    // Keeps only letters, digits and '_' and cuts the result to 16 characters. Example: "Ann-Lee
    // 2" becomes "AnnLee2". isLetterOrDigit is Unicode-wide, so letters such as "é" also pass.
    Field(name, { t -> name = t.filter { it.isLetterOrDigit() || it == '_' }.take(16) },
        Modifier.fillMaxWidth(), options = nameKeys)
    VSpace(14.dp)

    // The recovery flag survives a tab switch. Tab 1 always shows the password fields, and going
    // back to tab 0 brings the code box back.
    if (tab == 0 && recovery) {
        FieldLabel("Recovery code")
        Field(code, { t -> code = t.take(20) }, Modifier.fillMaxWidth(), true, options = nameKeys)
    } else {
        FieldLabel("Password")
        Field(password, { t -> password = t.take(200) }, Modifier.fillMaxWidth(),
            options = pwKeys, password = true)
        if (tab == 1) {
            VSpace(14.dp)
            FieldLabel("Password again")
            Field(password2, { t -> password2 = t.take(200) }, Modifier.fillMaxWidth(),
                options = pwKeys, password = true)
            VSpace(10.dp)
            Txt("3 to 16 letters, numbers or _. Everyone in your worlds sees it. You get recovery codes next.",
                Type.body)
        }
    }
    // err is cleared on a tab switch, on the recovery toggle, and at the start of each finish.
    if (err.isNotEmpty()) { VSpace(12.dp); Txt(err, Type.body.copy(color = T.danger)) }
    VSpace(20.dp)

    // Runs an account call, then closes the sheet or shows the new recovery codes.
    fun finish(block: suspend () -> List<String>?) {
        // busy is set before the launch, so buttons using enabled = !busy are disabled at once and
        // a second tap can't start another call.
        busy = true; err = ""
        scope.launch {
            try {
                val codes = block()
                busy = false
                if (codes == null) return@launch            // null: stop without a change
                s.accountChanged()
                // An empty list means a plain sign-in. s.acct is read after accountChanged for the
                // toast text.
                if (codes.isEmpty()) { s.sheet = null; s.toast("Signed in as ${s.acct}") }
                else s.sheet = Sheet.Codes(codes)
            } catch (e: Exception) {
                // The exception's message is shown as the error, with a fallback line when the
                // message is null.
                busy = false; err = e.message ?: "Something went wrong. Try again."
            }
        }
    }
    // Tab 1 trusts Account.checkNew, where null means valid and any text is the error. Tab 0
    // checks the trimmed name, then the code with isBlank or the password with isEmpty. So a code
    // of only spaces is rejected, but a password of spaces is sent. Example: name "  " trims to ""
    // and gives "Type your name and password."
    val go: () -> Unit = {
        val nm = name.trim()
        when {
            tab == 1 -> {
                val bad = Account.checkNew(nm, password, password2)
                if (bad != null) err = bad else finish { registerFromSignIn(context, nm, pwState) }
            }
            nm.isEmpty() || (recovery && code.isBlank()) || (!recovery && password.isEmpty()) ->
                err = if (recovery) "Type your name and a recovery code." else "Type your name and password."
            recovery -> finish { signInFromCode(context, nm, codeState) }
            else -> finish { signInOnIo(context, nm, pwState) }
        }
    }
    TintButton(when { busy -> "Wait"; tab == 0 -> "Sign in"; else -> "Make account" },
        go, Modifier.fillMaxWidth(), kind = BtnKind.Primary, size = BtnSize.Lg, enabled = !busy)

    VSpace(12.dp)
    if (tab == 0) {
        // No name or password check happens here.
        TintButton("Sign in with a passkey", {
            activity(context)?.let { act ->
                finish { passkeySignIn(act) }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy)
        VSpace(12.dp)
        // Toggling does not clear the typed password or code, so each is still there when you
        // switch back.
        TintButton(
            if (recovery) "Use the password" else "Use a recovery code",
            { recovery = !recovery; err = "" }, Modifier.fillMaxWidth())
    } else {
        TintButton("Make it with a passkey", {
            // A name that fails Prefs.validName, after trimming, shows the rule text. Otherwise
            // the call gets nameState, not the trimmed string.
            if (!Prefs.validName(name.trim())) { err = "3 to 16 letters, numbers or _." }
            else activity(context)?.let { act ->
                finish { passkeyRegister(act, nameState) }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy)
    }
}

// The recovery codes, shown once.
@Composable
fun CodesSheet(s: AppState, codes: List<String>) {
    val clip = LocalClipboardManager.current
    Txt("Your recovery codes", Type.heading)
    VSpace(14.dp)
    Txt("If you lose your passkey or password, one of these gets you back in. Each works once. " +
        "Keep them somewhere safe: Tint can't show them again.", Type.body)
    VSpace(16.dp)
    Column(
        Modifier.fillMaxWidth().clip(Squircle(14.dp)).background(T.sunken).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Two codes a row.
        val rows = codes.chunked(2)
        for (row in rows) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                for (c in row) Txt(c, Type.mono, Modifier.weight(1f))
            }
        }
    }
    VSpace(20.dp)
    TintButton("Copy", {
        // The account name is blank if s.acct is null. Example: codes ["a","b"] end the text with
        // "Each works once.\n\na\nb\n".
        clip.setText(AnnotatedString("Tint recovery codes for ${s.acct ?: ""}\n" +
            "Each works once.\n\n" + codes.joinToString("\n") + "\n"))
        s.toast("Copied")
    }, Modifier.fillMaxWidth())
    VSpace(12.dp)
    // Closing only clears s.sheet. The codes reach this sheet solely through the Sheet.Codes value
    // that opened it.
    TintButton("I've kept them", { s.sheet = null }, Modifier.fillMaxWidth(),
        kind = BtnKind.Primary, size = BtnSize.Lg)
}

@Composable
fun AccountSheet(s: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The holder goes to addPasskeyFromSheet so the coroutine can set the error text after the
    // tap's lambda returns.
    val errState = remember { mutableStateOf("") }
    var err by errState

    // With no account name, the heading is empty.
    Txt(s.acct ?: "", Type.heading)
    VSpace(14.dp)
    Txt("Signed in to your Tint account. In friends' worlds and hosted servers nobody else can join " +
        "with this name.", Type.body)
    if (err.isNotEmpty()) { VSpace(12.dp); Txt(err, Type.body.copy(color = T.danger)) }
    VSpace(20.dp)

    // Adds another passkey to this account.
    TintButton("Add a passkey", {
        activity(context)?.let {
            err = ""
            // Added: a toast. Failed: its words under the title. Backed out: nothing.
            scope.launch { addPasskeyFromSheet(it, s, errState) }
        }
    }, Modifier.fillMaxWidth())
    VSpace(12.dp)
    TintButton("Password and recovery codes", {
        try {
            // Opens Account.site plus "/account/" with ACTION_VIEW. Any throwable, such as no app
            // to handle the link, is swallowed, so the tap then does nothing.
            context.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("${Account.site(context)}/account/")))
        } catch (_: Throwable) { }
    }, Modifier.fillMaxWidth())
    VSpace(8.dp)
    Txt("Those are on the Account page in your browser.", Type.body)

    VSpace(20.dp)
    // signedOut runs only after signOut returns, so the sheet closes with the signed-out state.
    TintButton("Sign out", { scope.launch { signOutFromSheet(s, context) } },
        Modifier.fillMaxWidth())
    VSpace(12.dp)
    // Deleting goes through a separate sheet, whose Cancel button comes back here.
    TintButton("Delete account", { s.sheet = Sheet.DeleteAccount },
        Modifier.fillMaxWidth(), kind = BtnKind.Danger)
}

@Composable
fun DeleteAccountSheet(s: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The typed name, busy and err are all passed as holders, so deleteAccountFromSheet sees their
    // live state.
    val typedState = remember { mutableStateOf("") }
    var typed by typedState
    val errState = remember { mutableStateOf("") }
    var err by errState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    Txt("Delete your account?", Type.heading)
    VSpace(14.dp)
    Txt("Deletes your account and everything Tint keeps for it, now. Your name is free for anyone " +
        "after that. Your worlds and mods stay on this phone. This can't be undone.", Type.body)
    VSpace(16.dp)
    FieldLabel("Type your name to delete it")
    // The 16-character cap matches the sign-in name field, but there is no character filter here.
    Field(typed, { t -> typed = t.take(16) }, Modifier.fillMaxWidth(), options = nameKeys)
    if (err.isNotEmpty()) { VSpace(12.dp); Txt(err, Type.body.copy(color = T.danger)) }
    VSpace(20.dp)
    TintButton(if (busy) "Wait" else "Delete account", {
        // Nothing in this sheet sets busy back to false; that is left to the call that gets
        // busyState.
        busy = true; err = ""
        // The typed name is trimmed. Any check that it matches the account is left to the
        // server, which reports a mismatch by throwing.
        scope.launch { deleteAccountFromSheet(s, context, typedState, busyState, errState) }
    }, Modifier.fillMaxWidth(), kind = BtnKind.Danger, size = BtnSize.Lg, enabled = !busy)
    VSpace(12.dp)
    // Cancel returns to the account sheet rather than closing the sheet.
    TintButton("Cancel", { s.sheet = Sheet.Account }, Modifier.fillMaxWidth())
}
