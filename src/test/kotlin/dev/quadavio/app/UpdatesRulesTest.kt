/*
 * Serves a JSON manifest from a local HttpServer and points Updates.check at it through
 * files/update-url.txt. Between calls the test swaps only the served text, to show that a build is
 * offered only when all of these hold: its code is above the installed one, its url is https and
 * present, and the manifest parses. A Play Store install source suppresses the offer.
 */
package dev.quadavio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Updates.check against a manifest served on this machine through files/update-url.txt. */
@RunWith(RobolectricTestRunner::class)
class UpdatesRulesTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    /**
     * The handler reads this on every request, so reassigning it between checks changes the next
     * answer without restarting the server.
     */
    private var manifest = ""
    /**
     * Port 0 lets the system pick a free port; the URL reads it back from server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x -> val b = manifest.toByteArray(); x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.write(b); x.close() }
        start()
    }
    /**
     * The installed build's code; the manifests offer code + 1 (newer) or code (same).
     */
    private val code = c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode

    @After fun stop() = server.stop(0)

    /**
     * The size field is included by default; passing "" leaves it out of the manifest.
     */
    private fun serve(code: Long, url: String = "https://dl.example/t.apk", size: String = ",\"size\":5") {
        manifest = "{\"android\":{\"version\":\"9.9\",\"code\":$code,\"url\":\"$url\"$size}}"
    }

    @Test fun offersOnlyAStrictlyNewerHttpsBuild() {
        // Spaces and a trailing newline around the URL must not stop check from reading it.
        File(c.filesDir, "update-url.txt").writeText(" http://127.0.0.1:${server.address.port}/latest.json \n")
        serve(code + 1, size = "")
        // With no size in the manifest, the Update's size comes out as 0.
        assertEquals(Update("9.9", code + 1, "https://dl.example/t.apk", 0), Updates.check(c))
        serve(code)
        // An equal code is not newer, so nothing is offered.
        assertNull(Updates.check(c))
        serve(code + 1, url = "http://dl.example/t.apk")
        assertNull(Updates.check(c))
        manifest = "{\"android\":{\"version\":\"9.9\",\"code\":${code + 1}}}"
        assertNull(Updates.check(c))
        manifest = "not json"
        assertNull(Updates.check(c))
        serve(code + 1)
        // Once the installer is recorded as com.android.vending, even a newer https build gives
        // null.
        shadowOf(c.packageManager).setInstallSourceInfo(c.packageName, "com.android.vending", "com.android.vending")
        assertNull(Updates.check(c))
    }
}
