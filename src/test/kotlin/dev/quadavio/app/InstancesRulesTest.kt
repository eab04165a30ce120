/*
 * Pins Instances' plain rules without Android: which ids valid accepts, how cleanName tidies a
 * display name, and how freeName picks an unused name from a list of Inst.
 */
package dev.quadavio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Instance ids and names. */
class InstancesRulesTest {

    @Test fun validIdsAreOneToTwentyFourLowercaseLettersOrDigits() {
        // Each case is also its own failure message, so a failing run names the id.
        for (ok in listOf("a", "main", "lz3k9q2x0417", "a".repeat(24))) assertTrue(ok, Instances.valid(ok))
        // "é" is a lowercase letter but is refused, as are empty, 25-character, uppercase and
        // path-like ids.
        for (bad in listOf("", "a".repeat(25), "Main", "a.b", "a/b", "..", "c:d", "a b", "é"))
            assertFalse(bad, Instances.valid(bad))
    }

    @Test fun cleanNameCollapsesWhitespaceAndCapsAtForty() {
        assertEquals("My big pack", Instances.cleanName("  My \t big\n\npack  "))
        // Past 40 characters the name is cut; 50 x's come back as 40.
        assertEquals("x".repeat(40), Instances.cleanName("x".repeat(50)))
        assertEquals("", Instances.cleanName(" \t "))
    }

    /**
     * "Instance" and "instance 2" are taken regardless of case, so the next is "Instance 3". "Pack
     * 3" alone leaves "Pack" free. "pack" blocks "PACK", so it becomes "PACK 2" in the asked case.
     */
    @Test fun freeNameNumbersFromTwoIgnoringCase() {
        fun inst(name: String) = Inst("i${name.length}", name, "art1", 0, 0)
        val list = listOf(inst("Instance"), inst("instance 2"), inst("Pack 3"))
        assertEquals("Instance 3", Instances.freeName(list, "Instance"))
        assertEquals("Pack", Instances.freeName(list, "Pack"))
        assertEquals("PACK 2", Instances.freeName(list + inst("pack"), "PACK"))
    }
}
