/*
 * Keeps a foreground media-playback notification up while the player runs, and ties a partial wake
 * lock to the playing flag it reads from PlayerState.position. onCreate starts a main-thread
 * collection that passes every position emission to onPlayingChanged. That method acquires or
 * releases the lock, arms the paused idle timer and redraws the notification. onStartCommand
 * handles the Start, Pause, Resume and Stop intents, most of them sent back by the notification's
 * own buttons. An instance clears the shared PlaybackHold.active flag only while
 * PlaybackHold.generation still equals the myGen it adopted, and every self-stop goes through
 * stopSelf(lastStartId).
 */
package com.ixrovik.m500

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import com.ixrovik.m500.player.PlayerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the app process alive while playback is
 * running (e.g. screen off). It holds a partial wake lock only while playing
 * and shows a notification with Pause/Resume and Stop actions.
 */
class PlaybackHoldService : Service() {

    /**
     * These are the intent actions onStartCommand switches on; action() wires Pause, Resume and
     * Stop to notification buttons, while Start has no button here.
     */
    companion object {
        const val ACTION_START = "com.ixrovik.m500.action.PLAYBACK_START"
        const val ACTION_PAUSE = "com.ixrovik.m500.action.PLAYBACK_PAUSE"
        const val ACTION_RESUME = "com.ixrovik.m500.action.PLAYBACK_RESUME"
        const val ACTION_STOP = "com.ixrovik.m500.action.PLAYBACK_STOP"
        // Session id the app stamps on a Start.
        const val EXTRA_GEN = "com.ixrovik.m500.extra.PLAYBACK_GEN"

        private const val CHANNEL_ID = "playback"
        /**
         * The same id serves startForeground and every later notify, so each redraw replaces the
         * foreground notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 2

        // Safety caps, not the normal exit path.
        //
        //   WAKE_LOCK_TIMEOUT_MS : auto-release the CPU wake lock after this long
        //                          even if still "playing".
        //   IDLE_STOP_MS         : once playback stays paused this long with
        //                          nothing touching the service, it stops itself.
        private const val WAKE_LOCK_TIMEOUT_MS = 12 * 60 * 60_000L
        /**
         * Worked values: the wake lock cap is 12 × 3,600,000 = 43,200,000 ms, and the idle stop is
         * 15 × 60,000 = 900,000 ms.
         */
        private const val IDLE_STOP_MS = 15 * 60_000L
    }

    /**
     * Null while no lock is held; releaseWakeLock clears it, so each later acquire creates a fresh
     * lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var scope: CoroutineScope? = null
    /**
     * Becomes true after the first startForeground and never resets, so later commands skip
     * promotion and onPlayingChanged is allowed to act.
     */
    private var foregroundStarted = false
    // Last playing state we acted on. Starts as null so the first onPlayingChanged
    // always runs (foreground is already up at that point, so it just refreshes
    // the Pause/Resume label). Subsequent emits with the same value are no-ops.
    private var lastPlaying: Boolean? = null
    // Set while shutting down so an in-flight onPlayingChanged can't redraw the notification.
    @Volatile private var stopping = false
    // Session id this service instance belongs to (set from the Start that
    // created it). -1 until a Start or Resume adopts one.
    private var myGen: Long = -1L
    // Most recent start id, so a self-stop only ends the service if no newer start arrived.
    private var lastStartId = -1

    // Token for the idle self-stop while paused (see IDLE_STOP_MS). A runnable
    // so acquire-on-resume can cancel it and release-on-pause can post it.
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper; stopping is set first so a racing onPlayingChanged can't redraw,
     * and stopSelf with the latest start id leaves the service alive if a newer command has
     * arrived.
     */
    private val idleStop = Runnable {
        stopping = true
        // Only tear down our own (still-current) generation.
        if (PlaybackHold.generation == myGen) PlaybackHold.active = false
        stopSelf(lastStartId)
    }

    override fun onCreate() {
        super.onCreate()
        // The main dispatcher puts the collector on the same thread as onStartCommand and the
        // handler; onDestroy cancels the whole scope.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = s
        // The wake lock and the Pause/Resume label follow the actual playback
        // state in PlayerState.position.playing.
        s.launch {
            PlayerState.position.collect { pos -> onPlayingChanged(pos.playing) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded before any stopSelf below, so that call and any later idle stop carry this
        // command's id.
        lastStartId = startId
        // A new command revives an instance that had begun stopping; if stopSelf was already
        // issued with an older id, this newer start keeps the service running.
        stopping = false
        handler.removeCallbacks(idleStop)          // activity/notification is talking to us again
        // Promotion happens on the first command whatever its action, so even a Resume or Stop
        // that created the instance puts up the notification before acting.
        if (!foregroundStarted) {
            val n = buildNotification(PlayerState.position.value.playing)
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            foregroundStarted = true
        }
        when (intent?.action) {
            ACTION_START -> {
                // Tie this service instance to the session that started it, then
                // just show the notification. The wake lock follows the real
                // playing state via onPlayingChanged.
                myGen = intent.getLongExtra(EXTRA_GEN, PlaybackHold.generation)
                // Reset per Start so the next call runs even when the playing value matches what
                // an earlier session last saw.
                lastPlaying = null
                onPlayingChanged(PlayerState.position.value.playing)
            }
            // Only forwards to the controller and does nothing if none is registered; the lock and
            // label change only when PlayerState.position reports the new playing value.
            ACTION_PAUSE -> PlaybackHold.controller?.pause()
            ACTION_RESUME -> {
                val ctrl = PlaybackHold.controller
                if (ctrl == null) {
                    // Playback already finished or was torn down: nothing to
                    // resume, so shut down instead.
                    stopping = true
                    if (PlaybackHold.generation == myGen) PlaybackHold.active = false
                    stopSelf(lastStartId)
                } else {
                    // No session id adopted yet: start a new generation and claim it.
                    if (myGen < 0) {
                        // Example: generation 4 becomes 5 and myGen takes 5, so a teardown from an
                        // instance still holding 4 no longer clears active.
                        PlaybackHold.generation = PlaybackHold.generation + 1
                        myGen = PlaybackHold.generation
                    }
                    PlaybackHold.active = true
                    ctrl.play()
                }
            }
            ACTION_STOP -> {
                stopping = true
                // Only a Stop from our own (still-current) session clears the
                // active flag.
                if (PlaybackHold.generation == myGen) PlaybackHold.active = false
                // With stopping already true, any playing=false this pause produces is ignored by
                // onPlayingChanged.
                PlaybackHold.controller?.pause()
                stopSelf(lastStartId)
            }
        }
        // Re-arms the idle stop after every command handled while paused, because the top of this
        // method removed it. A Pause command arms nothing here, since lastPlaying stays true until
        // the flow reports the change.
        if (!stopping && lastPlaying == false) {
            handler.removeCallbacks(idleStop)
            handler.postDelayed(idleStop, IDLE_STOP_MS)
        }
        // START_NOT_STICKY: a killed service is not revived.
        return START_NOT_STICKY
    }

    // Single source of truth for the hold: acquire on playing, release on paused,
    // and (re)draw the notification's Pause/Resume to match. No-op once stopping,
    // and only acts once foreground is up.
    fun onPlayingChanged(playing: Boolean) {
        // Before promotion, lastPlaying is left untouched, so the first call after startForeground
        // still runs.
        if (!foregroundStarted || stopping) return
        if (playing == lastPlaying) return
        lastPlaying = playing
        // Cleared on every change, so a resume cancels a pending idle stop and a pause restarts
        // the 15-minute wait from now.
        handler.removeCallbacks(idleStop)
        if (playing) acquireWakeLock() else {
            releaseWakeLock()
            // Paused with no input: once IDLE_STOP_MS passes without anything
            // re-arming it, stop so the notification doesn't linger forever.
            handler.postDelayed(idleStop, IDLE_STOP_MS)
        }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, buildNotification(playing))
    }

    private fun acquireWakeLock() {
        // A lock that hit its timeout reports not held, so a fresh one is created instead of
        // returning.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "m500:playback").apply {
            // Auto-release after the cap (see WAKE_LOCK_TIMEOUT_MS) as a safety
            // net; a normal pause/stop still releases immediately via releaseWakeLock.
            acquire(WAKE_LOCK_TIMEOUT_MS)
        }
    }

    private fun releaseWakeLock() {
        // Any exception from release is swallowed, so the field is still cleared and onDestroy
        // carries on.
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        wakeLock = null
    }

    override fun onDestroy() {
        // The idle stop is removed and the lock released before the scope is cancelled; cancelling
        // ends the position collection, so onPlayingChanged is no longer driven after teardown.
        handler.removeCallbacks(idleStop)
        releaseWakeLock()
        scope?.cancel()
        scope = null
        // Only clear the session this instance owns; a superseded generation's
        // late teardown must not clobber the live one.
        if (PlaybackHold.generation == myGen) PlaybackHold.active = false
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    /**
     * Started-only service; binding is refused by returning null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(playing: Boolean): Notification {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when absent, and IMPORTANCE_LOW keeps the notification
        // silent.
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Playback",
                NotificationManager.IMPORTANCE_LOW
            )
            mgr.createNotificationChannel(ch)
        }
        // The first button toggles with state, Pause while playing and Resume while paused; each
        // button uses its own request code (3, 4, 5).
        val pause = if (playing) {
            action("Pause", 3, ACTION_PAUSE)
        } else {
            action("Resume", 4, ACTION_RESUME)
        }

        // setWhen is set to the build time, so the chronometer counts from the most recent redraw.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(PlaybackHold.title ?: "M500 playback")
            // Stopwatch-style elapsed time: runs with the wall clock while
            // playing, freezes while paused.
            .setUsesChronometer(playing)
            .setWhen(System.currentTimeMillis())
            .setOngoing(true)
            .addAction(pause)
            .addAction(action("Stop", 5, ACTION_STOP))
            .build()
    }

    private fun action(label: String, requestCode: Int, serviceAction: String):
            Notification.Action {
        val intent = Intent(this, PlaybackHoldService::class.java).setAction(serviceAction)
        // FLAG_IMMUTABLE fixes the wrapped intent, and FLAG_UPDATE_CURRENT refreshes an existing
        // PendingIntent that matches this request code and intent.
        val pending = PendingIntent.getService(
            this, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(
            Icon.createWithResource(this, R.drawable.ic_notification),
            label,
            pending,
        ).build()
    }
}
