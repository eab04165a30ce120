// Stands in for the device's trust in the real hosts' certificates: a Surefire listener (pom) that
// makes the test JVM trust the stand-ins' local CA before any test opens an HTTPS connection.
package dev.quadavio.stubs

import javax.net.ssl.SSLContext
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class TrustListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        StandIns.trust()
        // The JVM's own TLS is set up once, here: set up later inside a Robolectric sandbox, with
        // Conscrypt installed, it fails and the server can't accept HTTPS.
        SSLContext.getDefault().socketFactory.createSocket().close()
    }
}
