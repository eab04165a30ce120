package dev.quadavio.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The update checker.
 *
 * The self-updater is disabled for every known store installer, which keeps
 * updates with the store itself. Nothing is downloaded or installed silently:
 * the URL is handed to the browser and the user confirms the install themselves.
 */
object Updates {
    private const val LATEST = "https://downloads.example/download/latest.json"

    /** Installers that own updates for this package. */
    private val STORES = setOf(
        "com.android.vending",
        "com.sec.android.app.samsungapps",
        "cm.aptoide.pt",
        "com.uptodown",
        "com.apkpure.aegon",
        "com.huawei.appmarket",
        "com.amazon.venezia",
        "org.fdroid.fdroid",
    )

    /**
     * The package that installed this build; null for a direct
     * sideload or when it cannot be resolved.
     */
    fun installer(c: Context): String? = runCatching {
        // API 30 added getInstallSourceInfo, and older releases only have the deprecated
        // getInstallerPackageName. Any exception gives null, which counts as a sideload.
        if (Build.VERSION.SDK_INT >= 30)
            c.packageManager.getInstallSourceInfo(c.packageName).installingPackageName
        else @Suppress("DEPRECATION") c.packageManager.getInstallerPackageName(c.packageName)
    }.getOrNull()

    /**
     * Whether this self-updater may participate at all. Any known store
     * installer retains update authority.
     */
    fun enabled(c: Context): Boolean = installer(c) !in STORES

    /**
     * If this package's own info cannot be read, Long.MAX_VALUE makes every manifest code look
     * older, so no update is offered.
     */
    private fun installedCode(c: Context) = runCatching {
        versionCode(c.packageManager.getPackageInfo(c.packageName, 0))
    }.getOrDefault(Long.MAX_VALUE)

    /** The version code, from longVersionCode where the API level has it. */
    internal fun versionCode(p: PackageInfo) =
        if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()

    /**
     * The newer build, or null when disabled, up to date, or unreachable.
     * A failed fetch is simply "no update", never a crash. A private test
     * server can be pointed at via files/update-url.txt.
     */
    fun check(c: Context): Update? {
        if (!enabled(c)) return null
        return runCatching {
            // A missing, empty or blank override file falls back to LATEST.
            val url = File(c.filesDir, "update-url.txt").takeIf { it.isFile }
                ?.readText()?.trim()?.takeIf { it.isNotEmpty() } ?: LATEST
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // The six-second limits keep a dead server from stalling the check, and caches are
                // off so a stale manifest is not reused.
                connectTimeout = 6000; readTimeout = 6000; useCaches = false
            }
            val text = conn.inputStream.use { it.readBytes() }.decodeToString()
            // A missing android object, version, code or url throws and ends as null. Only size
            // defaults, to 0.
            val a = JSONObject(text).getJSONObject("android")
            val u = Update(
                version = a.getString("version"),
                code = a.getLong("code"),
                url = a.getString("url"),
                size = a.optLong("size"),
            )
            // Only a strictly higher code with an https link is offered. An equal code means up to
            // date.
            if (u.code > installedCode(c) && u.url.startsWith("https://")) u else null
        }.getOrNull()
    }

    /** Open the download in the browser. The user installs via the system prompt. */
    fun download(c: Context, u: Update) {
        runCatching {
            c.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(u.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
