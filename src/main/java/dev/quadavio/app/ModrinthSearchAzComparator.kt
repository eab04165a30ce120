/*
 * Sorts Project values A to Z by name, ignoring letter case.
 */
package dev.quadavio.app

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

class ModrinthSearchAzComparator : Comparator<Project> {
    override fun compare(o1: Project, o2: Project): Int {
        // The root locale keeps lowercasing the same whatever the default locale is.
        return compareValues(o1.name.lowercase(Locale.ROOT), o2.name.lowercase(Locale.ROOT))
    }
}
