// Stands in for the phone's passkey service (the credential provider CredentialManager hands passkey
// requests to): makes a P-256 key pair for each CreatePublicKeyCredentialRequest and answers with
// WebAuthn registration JSON, and signs an assertion for a GetPublicKeyCredentialOption with a
// passkey it made for that rpId. Passkeys.install makes CredentialManager find it.
package dev.quadavio.stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The passkey service. Its passkeys live in the app's shared preferences, as a phone's outlive
 *  one prompt. */
class Passkeys(private val context: Context) : CredentialProvider {
    private val store = context.getSharedPreferences("stand-in-passkeys", Context.MODE_PRIVATE)

    /**
     * Always reports the service as available, whatever the device, where a real provider may not
     * be.
     */
    override fun isAvailableOnDevice() = true

    /**
     * The cancellation signal is ignored here and in onGetCredential, so a request cancelled
     * mid-way still gets its result or error.
     */
    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val r = request as? CreatePublicKeyCredentialRequest
            ?: return executor.execute { callback.onError(CreateCredentialUnsupportedException("Passkeys only.")) }
        val made = runCatching { create(JSONObject(r.requestJson)) }
        executor.execute {
            made.fold({ callback.onResult(CreatePublicKeyCredentialResponse(it)) },
                { callback.onError(it as? CreateCredentialException ?: CreateCredentialUnknownException(it.toString())) })
        }
    }

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
        val got = runCatching { sign(JSONObject(option?.requestJson ?: throw NoCredentialException("No passkey asked for."))) }
        executor.execute {
            got.fold({ callback.onResult(GetCredentialResponse(PublicKeyCredential(it))) },
                { callback.onError(it as? GetCredentialException ?: NoCredentialException(it.toString())) })
        }
    }

    /**
     * Answers success without reading the request and deletes nothing, so the passkeys saved in
     * the shared preferences outlive a clear.
     */
    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    /** Makes a passkey for the creation options and returns the registration response JSON. */
    private fun create(o: JSONObject): String {
        val rpId = o.getJSONObject("rp").getString("id")
        val algs = o.getJSONArray("pubKeyCredParams").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("alg") } }
        if (-7 !in algs) throw CreateCredentialUnsupportedException("Only ES256 passkeys here.")
        o.optJSONArray("excludeCredentials")?.let { a ->
            if ((0 until a.length()).any { store.contains(a.getJSONObject(it).getString("id")) })
                // A credential already listed in excludeCredentials fails here as an unknown
                // error, where WebAuthn has the authenticator report InvalidStateError.
                throw CreateCredentialUnknownException("This phone already has a passkey for that account.")
        }
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val id = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val pub = pair.public as ECPublicKey
        // COSE_Key: kty EC2, alg ES256, crv P-256, x, y.
        val cose = cbor(mapOf(1 to 2, 3 to -7, -1 to 1, -2 to coord(pub.w.affineX), -3 to coord(pub.w.affineY)))
        val authData = sha256(rpId.toByteArray()) + byteArrayOf(0x45, 0, 0, 0, 0) + ByteArray(16) +
            byteArrayOf((id.size shr 8).toByte(), id.size.toByte()) + id + cose
        val clientData = clientData("webauthn.create", o.getString("challenge"))
        store.edit().putString(b64(id), JSONObject().put("rpId", rpId)
            .put("user", o.getJSONObject("user").getString("id")).put("key", b64(pair.private.encoded)).put("count", 0)
            .toString()).apply()
        return credential(id).put("response", JSONObject()
            .put("clientDataJSON", b64(clientData))
            .put("attestationObject", b64(cbor(mapOf("fmt" to "none", "attStmt" to emptyMap<Any, Any>(), "authData" to authData))))
            .put("authenticatorData", b64(authData))
            .put("publicKey", b64(pub.encoded)).put("publicKeyAlgorithm", -7)
            .put("transports", JSONArray().put("internal"))).toString()
    }

    /** Signs the request options' challenge with a passkey made for its rpId; the assertion JSON. */
    private fun sign(o: JSONObject): String {
        val rpId = o.getString("rpId")
        val allow = o.optJSONArray("allowCredentials")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
        // Takes the first saved passkey that matches, with no account chooser, where a phone's
        // passkey service lets the user pick among several.
        val (id, saved) = store.all.keys.map { it to JSONObject(store.getString(it, null)!!) }
            .firstOrNull { (id, p) -> p.getString("rpId") == rpId && (allow.isNullOrEmpty() || id in allow) }
            ?: throw NoCredentialException("No passkey for $rpId on this phone.")
        val count = saved.getInt("count") + 1
        store.edit().putString(id, saved.put("count", count).toString()).apply()
        val authData = sha256(rpId.toByteArray()) + byteArrayOf(0x05) + BigInteger.valueOf(count.toLong()).toByteArray().fit(4)
        val clientData = clientData("webauthn.get", o.getString("challenge"))
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(unb64(saved.getString("key"))))
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(key); update(authData + sha256(clientData)); sign() }
        return credential(unb64(id)).put("response", JSONObject()
            .put("clientDataJSON", b64(clientData)).put("authenticatorData", b64(authData))
            .put("signature", b64(sig)).put("userHandle", saved.getString("user"))).toString()
    }

    private fun credential(id: ByteArray) = JSONObject().put("id", b64(id)).put("rawId", b64(id))
        .put("type", "public-key").put("authenticatorAttachment", "platform").put("clientExtensionResults", JSONObject())

    /** The app's origin as Android writes it: the hash of its signing certificate, here its package. */
    private fun clientData(type: String, challenge: String) = JSONObject().put("type", type).put("challenge", challenge)
        .put("origin", "android:apk-key-hash:" + b64(sha256(context.packageName.toByteArray()))).toString().toByteArray()

    private fun coord(n: BigInteger) = n.toByteArray().fit(32)
    private fun ByteArray.fit(n: Int) = ByteArray(n).also { copyInto(it, maxOf(0, n - size), maxOf(0, size - n)) }
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    private fun unb64(s: String) = Base64.decode(s, Base64.URL_SAFE)

    /** CBOR for the few shapes WebAuthn needs: maps, small ints, text and byte strings. */
    private fun cbor(v: Any?): ByteArray {
        val out = ByteArrayOutputStream()
        fun head(major: Int, n: Int) {
            if (n < 24) out.write(major shl 5 or n) else if (n < 256) { out.write(major shl 5 or 24); out.write(n) }
            else { out.write(major shl 5 or 25); out.write(n shr 8); out.write(n and 0xff) }
        }
        fun put(x: Any?) {
            when (x) {
                is Int -> if (x >= 0) head(0, x) else head(1, -1 - x)
                is String -> x.toByteArray().let { head(3, it.size); out.write(it) }
                is ByteArray -> { head(2, x.size); out.write(x) }
                is Map<*, *> -> { head(5, x.size); x.forEach { (k, e) -> put(k); put(e) } }
            }
        }
        put(v)
        return out.toByteArray()
    }

    companion object {
        /** Makes this the phone's passkey service for [context]'s app, before its first passkey call:
         *  the framework's credential service goes (Robolectric's does nothing), so CredentialManager
         *  looks for a provider named by a service's meta-data and finds this one. */
        fun install(context: Context) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName
                name = Passkeys::class.java.name
                applicationInfo = context.applicationInfo
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", Passkeys::class.java.name) }
            })
        }
    }
}
