package dev.quadavio.app

/**
 * What to do with a picked mod. Give a clear answer, label each one,
 * never silently copy something that will not load.
 */
sealed interface Verdict {
    /** A mod jar, ready to install. */
    data object Install : Verdict

    /** Handled by linking rather than installing. */
    data object Link : Verdict

    /** Not loadable here, with a short label and the reason. Labelled, not copied. */
    data class No(val chip: String, val why: String) : Verdict

    /** A mod that is already built in. */
    data class Builtin(val mod: Mod?) : Verdict
}
