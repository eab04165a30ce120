// Stands in for the phone that hosts the app: the start. Brings the stand-ins up, opens MainActivity
// under Robolectric with the link given as -Dlink (as the intent's data, as Android hands it over),
// and writes a PNG of each tab's screen to target/start/. Run: mvn -B test -Dtest=Start [-Dlink=URL]
package dev.quadavio.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.quadavio.app.MainActivity
import dev.quadavio.app.fresh
import dev.quadavio.app.Tab
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        StandIns.start()
        // What Discover lists: a content mod and a resource pack from the mod index, and one mod from HoriMods.
        ModIndex.add(JSONObject().put("id", "stone_paths").put("name", "Stone Paths").put("kind", "mod")
            .put("summary", "Gravel and cobble paths that follow the ground.").put("downloads", 50), "stone_paths.hmod", byteArrayOf(1),
            JSONObject().put("api", "1.0").put("capabilities", JSONArray().put("registries")))
        ModIndex.add(JSONObject().put("id", "soft_light").put("name", "Soft Light").put("kind", "resourcepack")
            .put("summary", "Gentler torchlight and softer shadows.").put("downloads", 900), "soft_light.zip", byteArrayOf(2))
        GitHub.put("example-owner/example-mod-list", "mods/Lanterns/lanterns-1.2.hmod", byteArrayOf(3))
        NameServer().use {
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
            System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                val dir = File("target/start").apply { mkdirs() }
                fresh(scenario)
                // a link opens its own tab first: that screen is shown before the tour of the tabs
                shoot(scenario, File(dir, "0-start.png"))
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } // closes a link's sheet
                for (tab in Tab.entries) {
                    rule.onAllNodesWithText(tab.name).onLast().performClick()
                    shoot(scenario, File(dir, "${tab.ordinal + 1}-${tab.name.lowercase()}.png"))
                }
            }
        }
    }

    private fun shoot(scenario: ActivityScenario<MainActivity>, f: File) {
        rule.waitForIdle(); Thread.sleep(1500); rule.waitForIdle()
        scenario.onActivity { a ->
            val v = a.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("wrote ${f.absolutePath}")
    }
}
