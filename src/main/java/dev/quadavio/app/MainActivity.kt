package dev.quadavio.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dev.quadavio.app.ui.Launcher

/**
 * The launcher's entry activity: hosts the Compose launcher UI and hands incoming links
 * to [AppState].
 */
class MainActivity : ComponentActivity() {
    private lateinit var state: AppState
    /**
     * Since elapsedRealtime is never negative, the first onResume always passes the 10 s check.
     */
    private var reopenedAt = -60000L // init far back so the first onResume checks too

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge with transparent bars in the dark style (light icons).
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        state = AppState(this)
        // A link the activity was opened with.
        intent?.data?.let { state.openLink(it) }
        setContent { Launcher(state) }
    }

    // A link delivered while the activity is already running.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); intent.data?.let { state.openLink(it) }
    }

    override fun onResume() {
        super.onResume()
        val now = SystemClock.elapsedRealtime()
        // If the game is still running and wasn't re-raised within the last 10 s, bring it
        // back to the front (FLAG_ACTIVITY_REORDER_TO_FRONT); otherwise the launcher takes over.
        if (now - reopenedAt > 10_000 && Report.gameLive(this)) {
            reopenedAt = now
            startActivity(
                Intent(this, GameActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
        } else {
            // Also runs on every resume within 10 s of a relaunch.
            state.backFromGame()
        }
    }
}
