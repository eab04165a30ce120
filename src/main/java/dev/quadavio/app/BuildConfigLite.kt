package dev.quadavio.app

// Stand-in for the generated BuildConfig's version name.
internal object BuildConfigLite {
    /**
     * Declared var so the version name can be reassigned at run time.
     */
    var versionName = "0.2"
}
