/*
 * Checks account rules without Android: which player names Prefs.validName accepts, which problem
 * Account.checkNew reports first for a new account, and that Account.stretch gives the hex
 * PBKDF2-HMAC-SHA256 digest of a password over a hex-encoded salt.
 */
package dev.quadavio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Player names, new-account checks and the password key. */
class AccountRulesTest {

    @Test fun validNameIsThreeToSixteenAsciiWordChars() {
        for (ok in listOf("Steve_01", "abc", "A".repeat(16), "___")) assertTrue(ok, Prefs.validName(ok))
        // 2 and 17 characters fall just outside the bounds; accented letters, spaces, hyphens and
        // the empty name are refused.
        for (bad in listOf("ab", "A".repeat(17), "név", "a b", "a-bc", "")) assertFalse(bad, Prefs.validName(bad))
    }

    @Test fun checkNewRefusesInOrderNameLengthMismatchAndName() {
        // "x" also has mismatched passwords, so the name is checked before the passwords.
        assertEquals("3 to 16 letters, numbers or _.", Account.checkNew("x", "short", "other"))
        assertEquals("The password needs 8 characters or more.", Account.checkNew("steve", "1234567", "1234567"))
        assertEquals("The passwords don't match.", Account.checkNew("steve", "12345678", "12345679"))
        // The password differs from the name only in case and is still refused.
        assertEquals("Pick a password that isn't your name.", Account.checkNew("steve_01", "STEVE_01", "STEVE_01"))
        assertNull(Account.checkNew("steve", "12345678", "12345678"))
    }

    @Test fun stretchIsPbkdf2Sha256OverTheHexSalt() {
        // RFC 7914's PBKDF2-HMAC-SHA256 vector ("passwd", "salt", 1), first 32 bytes.
        assertEquals("55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc",
            Account.stretch("passwd", "73616c74", 1))
        // A second case fixes three iterations over a four-byte salt.
        assertEquals("393fa902446f0af97e18061a37992a2200e34ecf0250436441a9950d8933c3ac",
            Account.stretch("hunter22", "00ff10ab", 3))
    }
}
