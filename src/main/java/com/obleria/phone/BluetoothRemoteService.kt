/*
 * Keeps a Bluetooth remote session running as a foreground service for as long as a token issued
 * by the session owns it. A start intent with an owned token creates the channel, promotes the
 * service with a connected-device notification and starts two watchers on the session's connection
 * state. One watcher refreshes the notification and fails the session on unsupported or
 * permission-required phases. The other fails the session if no connection arrives within the
 * setup timeout. Stop intents, task removal and destruction hand the service's token back to the
 * session.
 */
package com.obleria.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.obleria.model.ConnectionPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

open class BluetoothRemoteService : Service() {
    /**
     * The supervisor job keeps the scope usable across repeated observe calls; only onDestroy
     * cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal lateinit var session: BluetoothRemoteSession
    /**
     * Token of the last accepted start, null until then; it decides whether stale intents may stop
     * the service.
     */
    private var serviceToken: Long? = null
    private var observation: Job? = null

    override fun onCreate() {
        super.onCreate()
        session = createSession()
    }

    /**
     * Overridable factory, called once from onCreate before any command is handled.
     */
    protected open fun createSession(): BluetoothRemoteSession = BluetoothRemoteSession.get(this)

    /**
     * Android Q and later take a foreground service type, so connected-device is declared there
     * and 0 is passed below Q.
     */
    protected open fun promote(notification: Notification) {
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            } else {
                0
            },
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra both give -1L.
        val token = intent?.getLongExtra(EXTRA_TOKEN, -1L) ?: -1L
        if (intent?.action == ACTION_STOP) {
            // When the session rejects the stop token, the service still stops unless its own
            // token is still owned, so an old notification's stop action cannot end a newer setup.
            if (!session.stop(token)) {
                // A stale stop must not tear down the current setup.
                if (serviceToken != null && session.owns(serviceToken!!)) return START_NOT_STICKY
            }
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Unknown actions and unowned start tokens are ignored; the service stops itself only if
        // it is not already serving an owned token.
        if (intent?.action != ACTION_START || !session.owns(token)) {
            if (serviceToken == null || !session.owns(serviceToken!!)) stopSelf(startId)
            return START_NOT_STICKY
        }
        // A repeated start for the same active, observed token is a no-op, so it neither
        // re-promotes nor restarts the watchdog.
        if (serviceToken == token && session.active.value && observation?.isActive == true) {
            return START_NOT_STICKY
        }
        // A fresh or redelivered token resets the no-connection watchdog.
        serviceToken = token
        try {
            val channel = NotificationChannel(
                CHANNEL,
                "Bluetooth remote",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shows when ObleRia is acting as a Bluetooth remote."
                setSound(null, null)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            promote(notification(token))
            // If the session declines the promotion for this token, the service shuts down instead
            // of observing.
            if (!session.promoted(token)) {
                stopSelf(startId)
                return START_NOT_STICKY
            }
            observe(token)
        } catch (error: RuntimeException) {
            // A RuntimeException from channel setup or startForeground is reported to the session
            // with its message, then the service stops.
            session.fail(
                token,
                "Android could not keep Bluetooth remote mode active: " +
                    "${error.message ?: "service unavailable"}. Reopen ObleRia and retry.",
            )
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun observe(token: Long) {
        // Cancelling first means only one token's watchers run at a time.
        observation?.cancel()
        observation = scope.launch {
            launch {
                session.connectionState.collect { state ->
                    if (!session.owns(token)) return@collect
                    // Notification failures are swallowed so they cannot end the state watcher.
                    runCatching {
                        getSystemService(NotificationManager::class.java)
                            .notify(NOTIFICATION_ID, notification(token))
                    }
                    if (state.phase == ConnectionPhase.UNSUPPORTED ||
                        state.phase == ConnectionPhase.PERMISSION_REQUIRED
                    ) {
                        session.fail(token, state.message)
                    }
                }
            }
            launch {
                // Each switch to disconnected starts a fresh delay, and a switch to connected
                // cancels it. For example, disconnected at 0 and connected at 2 min cancels the
                // timer; a disconnect at 3 min fails the session at 8 min unless it reconnects
                // first.
                session.connectionState
                    .map { it.isConnected }
                    .distinctUntilChanged()
                    .collectLatest { connected ->
                        if (connected) return@collectLatest
                        delay(SETUP_TIMEOUT_MILLIS)
                        if (session.owns(token)) {
                            session.fail(
                                token,
                                "Bluetooth setup timed out. Open ObleRia and tap " +
                                    "Connect Bluetooth to try again.",
                            )
                        }
                    }
            }
        }
    }

    internal fun notification(token: Long): Notification {
        val openIntent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val openPending = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The token-specific data Uri keeps stop intents for different tokens distinct, so each
        // notification's Stop action carries its own token.
        val stopIntent = Intent(this, BluetoothRemoteService::class.java)
            .setAction(ACTION_STOP)
            .setData(Uri.parse("obleria://bluetooth/session/$token"))
            .putExtra(EXTRA_TOKEN, token)
        val stopPending = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The text reflects the state at build time; the watcher rebuilds the notification on each
        // emission.
        val state = session.connectionState.value
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(
                if (state.isConnected) {
                    "ObleRia · ${state.deviceName ?: "TV"}"
                } else {
                    "ObleRia Bluetooth remote"
                },
            )
            .setContentText(
                if (state.isConnected) {
                    "Connected · tap to open the remote"
                } else {
                    "Pairing or connecting · tap to return"
                },
            )
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(0, "Stop Bluetooth", stopPending)
            .build()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Unlike a stop intent, task removal stops the current token without an ownership check.
        serviceToken?.let { session.stop(it) }
        stopSelf()
    }

    override fun onDestroy() {
        // Cancelling the watchers first stops them from failing the session or notifying during
        // teardown.
        scope.cancel()
        session.serviceDestroyed(serviceToken)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "com.obleria.remote.START_BLUETOOTH"
        const val ACTION_STOP = "com.obleria.remote.STOP_BLUETOOTH"
        const val EXTRA_TOKEN = "obleria_bluetooth_session"
        /**
         * 5 × 60,000 ms = 300,000 ms, five minutes.
         */
        const val SETUP_TIMEOUT_MILLIS = 5 * 60_000L
        private const val CHANNEL = "obleria_bluetooth"
        private const val NOTIFICATION_ID = 17
    }
}
