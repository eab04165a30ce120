package dev.quadavio.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.quadavio.stubs.AccountSite
import dev.quadavio.stubs.Passkeys
import dev.quadavio.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 15: the Tint account from the Settings screen and its sheets, against the account site's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class AccountJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val c: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch() {
        StandIns.start(); StandIns.reset()
        scenario = ActivityScenario.launch(Intent(c, MainActivity::class.java))
        fresh(scenario)
        rule.waitUntil(120_000) { rule.onAllNodesWithText("Getting the game ready").fetchSemanticsNodes().isEmpty() }
        tap("Settings")
    }

    // An activity left open keeps its Recomposer, which holds later tests' Compose from going idle.
    @After fun close() { settle(); if (::scenario.isInitialized) scenario.close(); StandIns.reset() }

    private fun tap(text: String) {
        rule.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    private fun type(vararg texts: String) = texts.forEachIndexed { i, t -> rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(t) }
    private fun shows(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun signIn(vararg texts: String) { tap("Sign in"); type(*texts); tap("Sign in"); shows("Signed in as ${texts[0]}") }
    private fun signOut(name: String) { tap(name); tap("Sign out"); shows("Signed out") }

    // Job 15, passwords: make an account (recovery codes shown), the play ticket handed to the game, sign out, sign in
    // with the password and with a recovery code, the session checked in the background, delete.
    @Test fun password() {
        launch()
        tap("Sign in")
        tap("Make account")
        type("Steve_01", "correct horse", "correct horse")
        tap("Make account")
        shows("Your recovery codes")
        val acct = AccountSite.accounts.getValue("steve_01")
        shows(acct.codes[0])
        tap("I've kept them")
        shows("Steve_01")

        rule.waitUntil(30_000) { Account.ticketNow(c) != null }
        val ticket = Account.ticketNow(c)!!
        assertEquals("Steve_01", AccountSite.ticket(ticket))
        tap("Touch settings")
        val env = JSONObject(Paths.launchFile(c).readText()).getJSONObject("env")
        assertEquals(ticket, env.getString("TINT_NAME_TICKET"))
        assertEquals("Steve_01", env.getString("TINT_TICKET_NAME"))

        signOut("Steve_01")
        assertEquals(emptyMap<String, String>(), AccountSite.sessions.toMap())
        signIn("Steve_01", "correct horse")
        signOut("Steve_01")
        tap("Sign in"); tap("Use a recovery code")
        type("Steve_01", acct.codes[3].uppercase())
        tap("Sign in"); shows("Signed in as Steve_01")
        assertEquals(7, acct.codes.size)

        // the session ends on the site once the sign-in's own check of it is done; the next start finds it out
        settle()
        AccountSite.end(Account.current(c)!!.session)
        scenario.recreate()
        fresh(scenario)
        shows("Signed out of your Tint account")
        assertNull(Account.current(c))

        tap("Settings")
        signIn("Steve_01", "correct horse")
        tap("Steve_01"); tap("Delete account")
        type("Steve_01")
        tap("Delete account")
        shows("Account deleted")
        assertEquals(emptyMap<String, AccountSite.Acct>(), AccountSite.accounts.toMap())
        assertNull(Account.current(c))
    }

    // Job 15, passkeys: make an account with one, sign in with it, add one from another phone.
    @Test fun passkeys() {
        Passkeys.install(c)
        launch()
        tap("Sign in")
        tap("Make account")
        type("Alex_7")
        tap("Make it with a passkey")
        shows("Your recovery codes")
        tap("I've kept them")
        val acct = AccountSite.accounts.getValue("alex_7")
        assertEquals(1, acct.creds.size)

        signOut("Alex_7")
        tap("Sign in")
        tap("Sign in with a passkey")
        shows("Signed in as Alex_7")

        // another phone, without the first passkey
        c.getSharedPreferences("stand-in-passkeys", Context.MODE_PRIVATE).edit().clear().commit()
        tap("Alex_7")
        tap("Add a passkey")
        shows("Passkey added")
        assertEquals(2, acct.creds.size)
    }
}
