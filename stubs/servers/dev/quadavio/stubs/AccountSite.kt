// Stands in for the account site's sign-in service, /api/acct on https://quadavio.pages.dev
// (Account.site()) and https://accounts.example: names with their salt and key, sessions, one-use
// recovery codes, play tickets with an expiry, and passkeys. Passkey ceremonies are checked plainly:
// the clientDataJSON's type and challenge must be ones this site handed out, and a sign-in's
// credential id one registered for the account (its userHandle, when sent, the account's user id).
package dev.quadavio.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object AccountSite : Host {
    /** An account: salt and key when it has a password, its recovery codes left, passkey credential ids, WebAuthn user id. */
    class Acct(val name: String, val salt: String?, val key: String?, val user: String) {
        val codes = mutableListOf<String>()
        val creds = mutableSetOf<String>()
    }

    private class Asked(val type: String, val name: String, val user: String)

    /** By lowercased name. */
    val accounts = mutableMapOf<String, Acct>()
    /** Session to lowercased name. */
    val sessions = mutableMapOf<String, String>()
    /** Ticket to name and expiry (ms). */
    val tickets = mutableMapOf<String, Pair<String, Long>>()
    private val asked = mutableMapOf<String, Asked>()
    private val random = SecureRandom()

    /** A base64url value however the provider padded or spelled it. */
    private fun b64(s: String) = s.replace('+', '-').replace('/', '_').trimEnd('=')

    private fun token(n: Int = 32) = ByteArray(n).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** The name a play ticket stands for while it lasts, else null. */
    @Synchronized fun ticket(t: String): String? = tickets[t]?.takeIf { it.second > System.currentTimeMillis() }?.first

    /** Ends [session] as an expiry would: its next signed call answers 401. */
    @Synchronized fun end(session: String) { sessions.remove(session) }

    private fun signedIn(a: Acct, codes: Boolean = false) = answer(JSONObject().put("session", token().also { sessions[it] = a.name.lowercase() })
        .put("name", a.name).apply { if (codes) put("recovery", JSONArray(a.codes)) })

    private fun open(a: Acct): MockResponse {
        repeat(8) { a.codes += "%04x-%04x".format(random.nextInt(65536), random.nextInt(65536)) }
        accounts[a.name.lowercase()] = a
        return signedIn(a, codes = true)
    }

    private fun newName(name: String) = when {
        !name.matches(Regex("[A-Za-z0-9_]{3,16}")) -> refuse(400, "3 to 16 letters, numbers or _.")
        name.lowercase() in accounts -> refuse(409, "That name is taken.")
        else -> null
    }

    /** WebAuthn options: for a new passkey of [name] (create), or for signing in (get). */
    private fun options(c: Call, type: String, a: Acct? = null, name: String = a?.name ?: ""): JSONObject {
        val challenge = token(); val user = a?.user ?: token(16)
        asked[challenge] = Asked(type, name, user)
        if (type == "webauthn.get") return JSONObject().put("challenge", challenge).put("rpId", c.host)
            .put("timeout", 60000).put("userVerification", "preferred").put("allowCredentials", JSONArray())
        return JSONObject().put("challenge", challenge).put("rp", JSONObject().put("id", c.host).put("name", "Tint"))
            .put("user", JSONObject().put("id", user).put("name", name).put("displayName", name))
            .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7))
                .put(JSONObject().put("type", "public-key").put("alg", -257)))
            .put("timeout", 60000).put("attestation", "none")
            .put("excludeCredentials", JSONArray(a?.creds.orEmpty().map { JSONObject().put("type", "public-key").put("id", it) }))
            .put("authenticatorSelection", JSONObject().put("residentKey", "required").put("requireResidentKey", true).put("userVerification", "preferred"))
    }

    /** What a ceremony's result answers, once: the options it was asked with and its credential id; null if it answers none. */
    private fun answered(r: JSONObject?, type: String): Pair<Asked, String>? {
        // Only the clientDataJSON is decoded: no authenticator data, attestation or assertion
        // signature is checked, and no public key is stored for a credential. A WebAuthn relying
        // party verifies each sign-in's signature against the credential's public key.
        val data = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(b64(r!!.getJSONObject("response").getString("clientDataJSON")))))
        }.getOrNull() ?: return null
        val a = asked[b64(data.optString("challenge"))]?.takeIf { it.type == type && data.optString("type") == type } ?: return null
        asked.remove(b64(data.optString("challenge")))
        return b64(r!!.optString("id")).takeIf { it.isNotEmpty() }?.let { a to it }
    }

    private val signed = setOf("GET /me", "POST /passkey/options", "POST /passkey", "POST /ticket", "POST /logout", "DELETE /me")

    @Synchronized override fun serve(c: Call): MockResponse {
        if (!c.path.startsWith("/api/acct/")) return notFound()
        val route = c.method + " " + c.path.removePrefix("/api/acct")
        val b = c.body ?: JSONObject()
        val session = c.req.getHeader("Authorization")?.removePrefix("Bearer ")
        val me = session?.let { sessions[it] }?.let { accounts[it] }
        if (route in signed && me == null) return refuse(401, "Signed out. Sign in again.")
        fun named() = accounts[b.optString("name").lowercase()]
        return when (route) {
            "POST /register/password" -> newName(b.optString("name"))
                ?: if (!b.optString("salt").matches(Regex("([0-9a-f]{2})+")) || !b.optString("key").matches(Regex("[0-9a-f]{64}")))
                    refuse(400, "That key can't be right. Update Tint.")
                else open(Acct(b.getString("name"), b.getString("salt"), b.getString("key"), token(16)))
            "POST /login/salt" -> named()?.let { a -> a.salt?.let { answer(JSONObject().put("salt", it)) }
                ?: refuse(400, "This account signs in with a passkey.") } ?: refuse(404, "No account has that name.")
            "POST /login/password" -> named()?.takeIf { a ->
                a.key != null && MessageDigest.isEqual(a.key.toByteArray(), b.optString("key").toByteArray())
            }?.let { signedIn(it) } ?: refuse(401, "Wrong name or password.")
            "POST /login/recovery" -> named()?.takeIf { a ->
                fun plain(s: String) = s.lowercase().filter { it.isLetterOrDigit() }
                a.codes.removeIf { plain(it) == plain(b.optString("code")) }
            }?.let { signedIn(it) } ?: refuse(401, "That code doesn't work.")
            "POST /register/passkey/options" -> newName(b.optString("name"))
                ?: answer(JSONObject().put("options", options(c, "webauthn.create", name = b.getString("name"))))
            "POST /register/passkey" -> answered(b.optJSONObject("response"), "webauthn.create")?.let { (asked, id) ->
                if (accounts.values.any { id in it.creds }) refuse(409, "That passkey is already on an account.")
                else newName(asked.name) ?: open(Acct(asked.name, null, null, asked.user).apply { creds += id })
            } ?: refuse(400, "That passkey wasn't made for this sign-up.")
            "POST /login/passkey/options" -> answer(JSONObject().put("options", options(c, "webauthn.get")))
            "POST /login/passkey" -> answered(b.optJSONObject("response"), "webauthn.get")?.let { (_, id) ->
                val handle = b64(b.getJSONObject("response").getJSONObject("response").optString("userHandle"))
                accounts.values.firstOrNull { id in it.creds && (handle.isEmpty() || handle == it.user) }?.let { signedIn(it) }
                    ?: refuse(401, "That passkey isn't on a Tint account.")
            } ?: refuse(400, "That passkey answer wasn't asked for.")
            "GET /me" -> answer(JSONObject().put("name", me!!.name))
            "POST /passkey/options" -> answer(JSONObject().put("options", options(c, "webauthn.create", me)))
            "POST /passkey" -> answered(b.optJSONObject("response"), "webauthn.create")?.takeIf { it.first.user == me!!.user }?.let { (_, id) ->
                if (accounts.values.any { id in it.creds }) refuse(409, "That passkey is already on an account.")
                else { me!!.creds += id; answer(JSONObject().put("ok", true)) }
            } ?: refuse(400, "That passkey wasn't made for this account.")
            "POST /ticket" -> token().let { t ->
                val exp = System.currentTimeMillis() + 24 * 3_600_000L
                tickets[t] = me!!.name to exp
                answer(JSONObject().put("ticket", t).put("expires", exp).put("name", me.name))
            }
            "POST /logout" -> { sessions.remove(session); answer(JSONObject().put("ok", true)) }
            "DELETE /me" -> if (b.optString("confirm") != me!!.name) refuse(400, "Type your name exactly as it is to delete the account.") else {
                accounts.remove(me.name.lowercase())
                sessions.values.removeIf { it == me.name.lowercase() }
                tickets.values.removeIf { it.first == me.name }
                answer(JSONObject().put("ok", true))
            }
            else -> notFound()
        }
    }

    @Synchronized override fun clear() { accounts.clear(); sessions.clear(); tickets.clear(); asked.clear() }
}
