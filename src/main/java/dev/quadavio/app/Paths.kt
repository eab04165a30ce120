/*
 * Builds the app's file locations. Resources, launch.json and run.json sit in the app's private
 * files folder. Saves and .tint live under the current instance's folder.
 */
package dev.quadavio.app

import android.content.Context

import java.io.File

object Paths {
    fun resources(c: Context) = File(c.filesDir, "game")
    fun root(c: Context) = Instances.root(c)
    // Directory of the current instance, created on demand.
    fun gameDir(c: Context) = Instances.dir(c, Instances.current(c)).also { it.mkdirs() }
    fun saves(c: Context) = File(gameDir(c), "saves")
    fun home(c: Context) = File(gameDir(c), ".tint")
    fun launchFile(c: Context) = File(c.filesDir, "launch.json")
    fun runFile(c: Context) = File(c.filesDir, "run.json")
}
