package dev.quadavio.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Your Tint account, as the app keeps it. A key is derived from your password and the key
 * is sent, never the password.
 *
 * The plain calls block, so callers run them off the main thread. The passkey calls need a
 * live Activity, so they suspend, and do their network work on Dispatchers.IO.
 */
object Account {

    // PBKDF2 rounds when the server doesn't name its own.
    private const val ITER = 600_000

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val JSON_TYPE = "application/json".toMediaType()

    /** The account site. acct-site.txt may name another one, but only a
     *  https://name.quadavio.pages.dev address is taken; anything else falls back to the default. */
    fun site(c: Context): String {
        val sideloaded = runCatching {
            File(c.getExternalFilesDir(null), "acct-site.txt").readText().trim()
        }.getOrNull()
        // The match is exact: lowercase only, no path, no trailing slash. A missing file or
        // storage dir gives null and the default.
        if (sideloaded != null && sideloaded.matches(Regex("^https://[a-z0-9-]+\\.quadavio\\.pages\\.dev$")))
            return sideloaded
        return "https://quadavio.pages.dev"
    }

    // ── storage ─────────────────────────────────────────────────────────────────

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("tint-account", Context.MODE_PRIVATE)

    /** Who's signed in, or null. */
    fun current(c: Context): Signed? {
        val p = prefs(c)
        val session = p.getString("session", null) ?: return null
        val name = p.getString("name", null) ?: return null
        return Signed(session, name)
    }

    fun save(c: Context, a: Signed) {
        prefs(c).edit()
            .putString("session", a.session).putString("name", a.name)
            .remove("ticket").remove("ticketExp")   // a new sign-in drops the old ticket
            .apply()
    }

    fun forget(c: Context) {
        prefs(c).edit().remove("session").remove("name").remove("ticket").remove("ticketExp").apply()
    }

    // ── http ────────────────────────────────────────────────────────────────────

    /** The account API. Throws [Problem] with the server's sentence on failure. */
    fun api(
        c: Context,
        method: String,
        path: String,
        body: JSONObject? = null,
        signed: Boolean = true,
    ): JSONObject {
        val req = Request.Builder()
            .url("${site(c)}/api/acct$path")
            .header("User-Agent", "Tint-Android")
        // A signed call with no stored session goes out with no Authorization header.
        if (signed) current(c)?.let { req.header("Authorization", "Bearer ${it.session}") }

        // Built for every method, but GET leaves it off.
        val payload = (body ?: JSONObject()).toString().toRequestBody(JSON_TYPE)
        when (method) {
            "GET" -> req.get()
            "DELETE" -> req.delete(payload)
            else -> req.post(payload)
        }

        val res = try {
            http.newCall(req.build()).execute()
        } catch (e: Exception) {
            // Every failure to get a reply becomes the same message, and the cause is dropped.
            throw Problem("Can't reach Tint. Check the connection and try again.")
        }
        res.use {
            // An empty or non-JSON body becomes an empty object. A success then returns {}, and a
            // later getString on it throws JSONException.
            val json = runCatching { JSONObject(res.body?.string() ?: "{}") }.getOrElse { JSONObject() }
            if (!res.isSuccessful) {
                // A 401 on a signed call means the session is gone.
                if (res.code == 401 && signed) forget(c)
                // The status is kept so callers such as check can tell a 401 from other failures.
                throw Problem(json.optString("error").ifEmpty { "Something went wrong. Try again." }, res.code)
            }
            return json
        }
    }

    // ── the key ────────────────────────────────────────────────────────────────
    //
    // PBKDF2-SHA-256 over the password, with a random salt kept as hex.

    fun newSalt(): String {
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Each byte becomes two hex digits, negative bytes included (-1 gives "ff"), so 16 bytes
        // give 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun stretch(password: String, salt: String, iter: Int = ITER): String {
        // Turns hex back into bytes, two characters per byte: "0a1b" becomes 0x0A, 0x1B. A non-hex
        // pair throws NumberFormatException.
        val bytes = salt.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // 256 bits gives a 32-byte key, sent as 64 hex characters.
        val key = factory.generateSecret(PBEKeySpec(password.toCharArray(), bytes, iter, 256)).encoded
        return key.joinToString("") { "%02x".format(it) }
    }

    /** Checks a new name and password before anything is sent. Null when they are fine. */
    fun checkNew(name: String, pw: String, pw2: String): String? {
        if (!Prefs.validName(name)) return "3 to 16 letters, numbers or _."
        // Length counts UTF-16 chars, not characters as shown.
        if (pw.length < 8) return "The password needs 8 characters or more."
        if (pw != pw2) return "The passwords don't match."
        // The check ignores case, so "Steve" as the password for the name "steve" is refused.
        if (pw.equals(name, ignoreCase = true)) return "Pick a password that isn't your name."
        return null
    }

    // ── the method calls ────────────────────────────────────────────────────────

    data class Signed(val session: String, val name: String)

    /**
     * Saving here also drops any kept ticket, since save removes it.
     */
    private fun signed(c: Context, j: JSONObject): Signed =
        Signed(j.getString("session"), j.getString("name")).also { save(c, it) }

    /** The recovery codes, or an empty list when the reply has none. */
    private fun codes(j: JSONObject): List<String> {
        val arr = j.optJSONArray("recovery") ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    fun register(c: Context, name: String, pw: String): Pair<Signed, List<String>> {
        val salt = newSalt()
        val j = api(
            c, "POST", "/register/password",
            JSONObject().put("name", name).put("salt", salt)
                .put("key", stretch(pw, salt)).put("device", "Android"),
            signed = false,
        )
        return signed(c, j) to codes(j)
    }

    fun signIn(c: Context, name: String, pw: String): Signed {
        val salt = api(c, "POST", "/login/salt", JSONObject().put("name", name), signed = false)
        // The count must match the one the key was made with. register always stretches with ITER
        // and never sends it, so ITER is the fallback here too.
        val key = stretch(pw, salt.getString("salt"), salt.optInt("iter", ITER))
        return signed(c, api(
            c, "POST", "/login/password",
            JSONObject().put("name", name).put("key", key).put("device", "Android"),
            signed = false,
        ))
    }

    fun signInCode(c: Context, name: String, code: String): Signed =
        signed(c, api(
            c, "POST", "/login/recovery",
            JSONObject().put("name", name).put("code", code).put("device", "Android"),
            signed = false,
        ))

    // ── passkeys ────────────────────────────────────────────────────────────────

    /** Record a new passkey as a Tint account. Null if the user backed out of the prompt. */
    suspend fun registerPasskey(a: Activity, name: String): Pair<Signed, List<String>>? {
        val j = io {
            api(
                a, "POST", "/register/passkey/options",
                JSONObject().put("name", name), signed = false,
            )
        }
        val request = CreatePublicKeyCredentialRequest(j.getJSONObject("options").toString())
        val res = try {
            CredentialManager.create(a).createCredential(a, request)
                as CreatePublicKeyCredentialResponse
        } catch (e: Exception) {
            // Backing out of the prompt is a null result, not an error.
            if (cancelled(e)) return null
            throw Problem(passkeyWords(e))
        }
        val done = io {
            api(
                a, "POST", "/register/passkey",
                JSONObject()
                    .put("response", JSONObject(res.registrationResponseJson))
                    .put("device", "Android").put("label", "Android"),
                signed = false,
            )
        }
        return signed(a, done) to codes(done)
    }

    /** Sign in with a passkey. Null if the user backed out of the prompt. */
    suspend fun signInPasskey(a: Activity): Signed? {
        val j = io {
            api(a, "POST", "/login/passkey/options", JSONObject(), signed = false)
        }
        val options = j.getJSONObject("options")
        val response = try {
            CredentialManager.create(a).getCredential(
                a,
                GetCredentialRequest(listOf(GetPublicKeyCredentialOption(options.toString()))),
            )
        } catch (e: Exception) {
            if (cancelled(e)) return null
            throw Problem(passkeyWords(e))
        }
        // Any other credential type in the reply is an error, not a cancel.
        val cred = response.credential as? PublicKeyCredential ?: throw Problem("That wasn't a passkey.")
        val done = io {
            api(
                a, "POST", "/login/passkey",
                JSONObject().put("response", JSONObject(cred.authenticationResponseJson))
                    .put("device", "Android"),
                signed = false,
            )
        }
        return signed(a, done)
    }

    /** Add a passkey to the signed-in Tint account. Returns false if the prompt was backed out. */
    suspend fun addPasskey(a: Activity): Boolean {
        // Unlike the other passkey calls, this one is signed and needs the current session.
        val j = io { api(a, "POST", "/passkey/options", JSONObject()) }
        val options = j.getJSONObject("options")
        val res = try {
            CredentialManager.create(a)
                .createCredential(a, CreatePublicKeyCredentialRequest(options.toString()))
                as CreatePublicKeyCredentialResponse
        } catch (e: Exception) {
            if (cancelled(e)) return false
            throw Problem(passkeyWords(e))
        }
        io {
            api(
                a, "POST", "/passkey",
                JSONObject().put("response", JSONObject(res.registrationResponseJson)).put("label", "Android"),
            )
        }
        return true
    }

    private fun cancelled(e: Exception) =
        e is CreateCredentialCancellationException || e is GetCredentialCancellationException

    private fun passkeyWords(e: Exception): String =
        if (e is NoCredentialException) "No Tint passkey on this phone. Sign in with your password, or make an account."
        else "Passkeys didn't work on this phone (${e.javaClass.simpleName}). Use a password instead."

    private suspend fun <T> io(f: () -> T): T = withContext(Dispatchers.IO) { f() }

    fun signOut(c: Context) {
        // A failed logout is ignored, and the local session is dropped either way.
        runCatching { api(c, "POST", "/logout", JSONObject()) }
        forget(c)
    }

    fun delete(c: Context, typed: String) {
        // The local session is cleared only after the server accepts the delete. A failure throws
        // and keeps it.
        api(c, "DELETE", "/me", JSONObject().put("confirm", typed))
        forget(c)
    }

    /** Is the session still good? The name the server has, or null once the session is gone. */
    fun check(c: Context): String? = try {
        api(c, "GET", "/me").getString("name")
    } catch (e: Problem) {
        // Only a 401 gives null, and api has already forgotten the session by then. Any other
        // failure is rethrown.
        if (e.status == 401) null else throw e
    }

    // ── the play ticket ─────────────────────────────────────────────────────────
    //
    // Kept until near expiry; refreshTicket asks for a new one.

    fun ticketNow(c: Context): String? {
        val p = prefs(c)
        val t = p.getString("ticket", null) ?: return null
        // A missing expiry reads as 0, so a ticket with no expiry is treated as expired and never
        // returned.
        val exp = p.getLong("ticketExp", 0)
        // Keep a two-hour margin before expiry.
        return if (exp > System.currentTimeMillis() + 2 * 3_600_000) t else null
    }

    /** Ask for a fresh one when signed in and the kept one is missing or near expiry. */
    fun refreshTicket(c: Context) {
        // Returns early only when there is nothing to do. runCatching swallows any failure, so the
        // ticket just stays missing and the next call asks again.
        if (current(c) == null || ticketNow(c) != null) return
        runCatching {
            val j = api(c, "POST", "/ticket", JSONObject())
            prefs(c).edit()
                .putString("ticket", j.getString("ticket"))
                .putLong("ticketExp", j.getLong("expires"))
                .putString("name", j.optString("name").ifEmpty { current(c)?.name })
                .apply()
        }
    }

    class Problem(msg: String, val status: Int = 0) : Exception(msg)
}
