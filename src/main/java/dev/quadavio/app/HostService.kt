/*
 * Keeps the process running while friends can join by promoting itself to a foreground service
 * with a quiet ongoing notification and holding a partial wake lock. Each start command recreates
 * the channel and notification, then calls startForeground. The wake lock is taken only on the
 * first successful start. Removing the app's task stops the service, and onDestroy releases the
 * lock.
 */
package dev.quadavio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * Foreground service that keeps the process awake while friends can join your world,
 * with an ongoing notification that leads back to the app.
 */
class HostService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    private var wake: PowerManager.WakeLock? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL, "Friends in your world", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Shown while friends can join your world."
        channel.setShowBadge(false)
        nm.createNotificationChannel(channel)
        // Null when the package has no launcher activity; the notification is then built without a
        // tap action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        val tap = open?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
        val note = Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Your world is open to friends").setContentText("They can play while Tint is in the background. Tap to go back.")
            .setContentIntent(tap).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE).build()
        val started = runCatching {
            // From API 34 a foreground service type must be given; any exception here, such as a
            // refused start, is caught instead of crashing.
            if (Build.VERSION.SDK_INT >= 34) startForeground(ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(ID, note)
        }
        if (started.isFailure) { stopSelf(); return START_NOT_STICKY }
        // Repeated start commands reuse the lock already held rather than creating another.
        if (wake == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Not reference counted, so one release frees it; the timeout is 6 * 60 * 60 * 1000 =
            // 21,600,000 ms, six hours, after which the lock lapses even if the service keeps
            // running.
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tint:friends").apply { setReferenceCounted(false); acquire(6 * 60 * 60 * 1000L) }
        }
        return START_NOT_STICKY
    }
    override fun onTaskRemoved(rootIntent: Intent?) { stopSelf() }
    override fun onDestroy() { if (wake?.isHeld == true) wake?.release(); wake = null; super.onDestroy() }
    companion object { private const val ID = 7; private const val CHANNEL = "friends" }
}
