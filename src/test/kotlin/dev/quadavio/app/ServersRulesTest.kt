/*
 * Checks three pure parsers with fixed inputs: Servers.parseAddress for host and port forms,
 * Servers.plain for flattening MOTD chat trees into text, and Room.code for friend codes given
 * bare or inside a link.
 */
package dev.quadavio.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Server address forms, MOTD flattening and friend codes. */
class ServersRulesTest {

    @Test fun parseAddressAcceptsHostPortAndBracketedIpv6Only() {
        // Spaces are trimmed, and a missing port becomes 25565.
        assertEquals("play.example.net" to 25565, Servers.parseAddress(" play.example.net "))
        assertEquals("1.2.3.4" to 65535, Servers.parseAddress("1.2.3.4:65535"))
        assertEquals("h" to 1, Servers.parseAddress("h:1"))
        assertEquals("::1" to 19132, Servers.parseAddress("[::1]:19132"))
        assertEquals("2001:db8::1" to 25565, Servers.parseAddress("[2001:db8::1]"))
        // Ports must lie in 1..65535, and an IPv6 host must be bracketed.
        for (bad in listOf("", ":25565", "host:", "host:0", "host:65536", "host:x", "a:b:c", "::1", "[::1", "[::1]:0", "[::1]:x"))
            assertNull(bad, Servers.parseAddress(bad))
    }

    @Test fun plainFlattensChatTreesAndDropsFormatting() {
        val motd = JSONObject().put("text", "§aHello ").put("color", "red")
            .put("extra", JSONArray().put(JSONObject().put("text", "§lWorld")).put("  \n   second  ").put(7))
        // Lines are trimmed and the number 7 is dropped, so "Hello " + "World" + "  \n   second  "
        // becomes "Hello World\nsecond".
        assertEquals("Hello World\nsecond", Servers.plain(motd))
        // The pieces are joined before codes are removed, so the § ending "a§" eats the x that
        // starts "xb".
        assertEquals("ab", Servers.plain(JSONArray().put("a§").put("xb")))
        // A § with nothing after it is dropped as well.
        assertEquals("Hi", Servers.plain("  §6Hi§"))
        assertEquals("", Servers.plain(null))
    }

    @Test fun roomCodeTakesABareCodeOrTheWorldOfALink() {
        // Case is folded and the hyphen dropped, leaving exactly eight characters.
        assertEquals("ab12cd34", Room.code(" AB12-cd34 "))
        assertEquals("ab12cd34", Room.code("https://app.example/?x=1&world=AB12-CD34&y=2"))
        // The world value ends at "&" or "#".
        assertEquals("abcd1234", Room.code("tint://open?world=abcd1234#top"))
        assertNull(Room.code("abc1234"))
        // Seven or nine characters, or a short code in a link, give null.
        assertNull(Room.code("abcd12345"))
        assertNull(Room.code("https://app.example/?world=ab12"))
    }
}
