/*
 * Runs a Wi-Fi remote session to an Android TV: pairing over a TLS pairing session, then a framed
 * protocol session on a long-running job, plus key, text and app-link commands. A generation
 * counter, bumped by every disconnect, is captured when each operation starts and checked before
 * it changes shared fields or the state flow, so superseded work is dropped. operationLock
 * serializes pairing and connect setup, protocolLock guards the socket, protocol, pairing and
 * state, and writeLock keeps outgoing frames whole. beginPairing must come before completePairing,
 * which connects on success; connect needs a device that is already paired.
 */
package com.obleria.network

import android.content.Context
import com.obleria.core.RemoteTransport
import com.obleria.model.ConnectionPhase
import com.obleria.model.ConnectionState
import com.obleria.model.RemoteKey
import com.obleria.model.TransportKind
import com.obleria.model.TvDevice
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidTvRemote(
    context: Context,
    private val scope: CoroutineScope,
) : RemoteTransport {
    private val credentials = TvCredentials(context.applicationContext)
    private val discovery = TvDiscovery(context.applicationContext)
    val discoveredDevices: StateFlow<List<TvDevice>> = discovery.devices
    val discoveryMessage: StateFlow<String> = discovery.message

    private val _state = MutableStateFlow(
        ConnectionState(transport = TransportKind.WIFI),
    )
    override val state = _state.asStateFlow()
    private val _details = MutableStateFlow(RemoteDetails())
    val details = _details.asStateFlow()

    @Volatile private var socket: SSLSocket? = null
    @Volatile private var protocol: RemoteProtocol? = null
    @Volatile private var pairing: PairingSession? = null
    /**
     * Both jobs are stored and cancelled only under protocolLock.
     */
    private var sessionJob: Job? = null
    private var pairingExpiry: Job? = null
    /**
     * Each disconnect increments it. A captured value that no longer matches means a later
     * disconnect or connect has replaced the operation.
     */
    private val generation = AtomicInteger(0)
    /**
     * A Mutex, not reentrant, so a holder must not call another function that takes it.
     */
    private val operationLock = Mutex()
    private val writeLock = Mutex()
    /**
     * The JVM monitor is reentrant, so setState can synchronize on it even when called from inside
     * another block that already holds it.
     */
    private val protocolLock = Any()

    fun startDiscovery() = discovery.start()
    fun stopDiscovery() = discovery.stop()
    fun pairedDevices(): List<TvDevice> = credentials.devices()

    /**
     * Disconnects before the stored credentials are removed.
     */
    fun forget(device: TvDevice) {
        disconnect()
        credentials.forget(device)
    }

    /**
     * Returns once the TV shows its code. From then on an expiry job closes the session after
     * PAIRING_TIMEOUT_MILLIS unless completePairing or a disconnect comes first.
     */
    suspend fun beginPairing(device: TvDevice): Result<Unit> = operationLock.withLock {
        disconnect()
        val startedGeneration = generation.get()
        ioResult {
            validate(device)
            setState(ConnectionPhase.CONNECTING, "Opening the TV pairing service…", device, startedGeneration)
            val identity = credentials.identity(device)
            val tls = TvTls.create(identity, credentials.pin(device))
            val session = PairingSession(device, identity, tls)
            // The generation is checked again at registration, so a disconnect since the capture
            // closes this session instead of leaving it stored as the current pairing.
            synchronized(protocolLock) {
                if (generation.get() != startedGeneration) {
                    session.close()
                    throw CancellationException("Pairing cancelled")
                }
                pairing = session
            }
            try {
                session.start()
                ensureActive()
                check(startedGeneration == generation.get()) { "Pairing was cancelled." }
                setState(
                    ConnectionPhase.PAIRING,
                    "Enter the six-character code displayed on ${device.name}.",
                    device,
                    startedGeneration,
                )
                // Expires only if this session is still current in the same generation, so a
                // finished or replaced pairing is left alone.
                val job = scope.launch {
                    delay(PAIRING_TIMEOUT_MILLIS)
                    synchronized(protocolLock) {
                        if (pairing === session && generation.get() == startedGeneration) {
                            session.close()
                            pairing = null
                            setState(ConnectionPhase.ERROR, "Pairing expired. Start pairing again to display a new code.", device, startedGeneration)
                        }
                    }
                }
                synchronized(protocolLock) {
                    // A disconnect that ran before this point could not cancel the job because it
                    // was not stored yet, so it is cancelled here.
                    if (generation.get() == startedGeneration) pairingExpiry = job else job.cancel()
                }
            } catch (e: Exception) {
                session.close()
                // Clears the field only if no newer session has replaced this one.
                synchronized(protocolLock) { if (pairing === session) pairing = null }
                throw e
            }
        }.onFailure {
            setState(ConnectionPhase.ERROR, describe(it), device, startedGeneration)
        }
    }

    /**
     * The code is verified under operationLock, but the connect runs after the lock is released,
     * because connectInternal takes that Mutex itself. Passing pairedGeneration makes a disconnect
     * in between abort the connect.
     */
    suspend fun completePairing(code: String): Result<Unit> {
        var pairedDevice: TvDevice? = null
        var pairedGeneration: Int? = null
        val pairingResult = operationLock.withLock {
            val session = pairing ?: return Result.failure(IllegalStateException("Start pairing before entering the TV code."))
            pairedDevice = session.device
            val startedGeneration = generation.get()
            pairedGeneration = startedGeneration
            val result = ioResult {
                val secret = session.finish(code)
                ensureActive()
                synchronized(protocolLock) {
                    check(generation.get() == startedGeneration && pairing === session) { "Pairing was cancelled." }
                    credentials.remember(session.device, secret)
                    session.close()
                    pairing = null
                    pairingExpiry?.cancel()
                    setState(ConnectionPhase.CONNECTING, "Pairing verified. Opening the remote connection…", session.device, startedGeneration)
                }
            }
            // An IllegalArgumentException keeps the session open and the PAIRING phase, showing
            // its message so another code can be tried. Any other failure closes the session,
            // cancels the expiry and ends in ERROR.
            result.onFailure { error ->
                if (error is IllegalArgumentException) {
                    setState(ConnectionPhase.PAIRING, error.message.orEmpty(), session.device, startedGeneration)
                } else {
                    session.close()
                    synchronized(protocolLock) { if (pairing === session) { pairing = null; pairingExpiry?.cancel() } }
                    setState(ConnectionPhase.ERROR, describe(error), session.device, startedGeneration)
                }
            }
        }
        val device = pairedDevice
        if (pairingResult.isSuccess && device != null) {
            return connectInternal(device, pairedGeneration)
        }
        return pairingResult
    }

    suspend fun connect(device: TvDevice): Result<Unit> = connectInternal(device, expectedGeneration = null)

    /**
     * Setup runs under operationLock while the session runs in its own IO job. The caller waits on
     * completion, which runningJob fills on the first success or failure, and invokeOnCompletion
     * fills if the job ends without either.
     */
    private suspend fun connectInternal(device: TvDevice, expectedGeneration: Int?): Result<Unit> {
        val completion = CompletableDeferred<Result<Unit>>()
        operationLock.withLock {
            // The check and the disconnect share one monitor block, so no disconnect can slip
            // between them. If completePairing saw generation 5 and it is still 5, disconnect
            // moves it to 6 and the session runs under 6.
            val startedGeneration = synchronized(protocolLock) {
                if (expectedGeneration != null && generation.get() != expectedGeneration) {
                    return Result.failure(IOException("Connection cancelled."))
                }
                disconnect()
                generation.get()
            }
            ioResult<ClientIdentity> {
                validate(device)
                if (credentials.pin(device) == null) throw IllegalStateException("This TV is not paired. Start pairing and enter its on-screen code.")
                credentials.identity(device)
            }.onFailure { error ->
                setState(ConnectionPhase.ERROR, describe(error), device, startedGeneration)
                // The return is non-local from the inline onFailure and leaves the function,
                // releasing the Mutex.
                return Result.failure(error)
            }
            val job = scope.launch(Dispatchers.IO) { runningJob(startedGeneration, device, completion) }
            synchronized(protocolLock) {
                if (generation.get() == startedGeneration) sessionJob = job else job.cancel()
            }
            // Covers a job that is cancelled or returns on a generation change before it connects,
            // so the wait below does not run until the timeout.
            job.invokeOnCompletion {
                if (!completion.isCompleted) completion.complete(Result.failure(IOException("Connection cancelled.")))
            }
        }
        // The timeout ends only the wait. The session job keeps running and may still reach
        // CONNECTED afterwards.
        return withTimeoutOrNull(25_000) { completion.await() }
            ?: Result.failure(IOException("The TV did not complete its remote handshake. Check the network and Android TV Remote Service."))
    }

    /**
     * The remote session of one connect. After a dropped link it reconnects with backoff until
     * disconnect() moves the generation on. A first connection that fails, or a changed TV
     * identity, ends in ERROR instead.
     */
    private suspend fun runningJob(startedGeneration: Int, device: TvDevice, completion: CompletableDeferred<Result<Unit>>) {
        // connected stays true after the first handshake, so later drops go to the retry path.
        // attempt resets on each success.
        var connected = false
        var attempt = 0
        while (generation.get() == startedGeneration) {
            if (!connected) setState(ConnectionPhase.CONNECTING, "Opening the remote connection to ${device.name}…", device, startedGeneration)
            var opened: SSLSocket? = null
            try {
                // opened is set before the connect, so the catch can close a socket whose connect
                // failed.
                val tls = TvTls.create(credentials.identity(device), credentials.pin(device)).also { opened = it }
                TvTls.connect(tls, device.host, device.port)
                val session = RemoteProtocol()
                // Installed only while this connection is current, so a disconnect during the
                // handshake wins.
                synchronized(protocolLock) {
                    if (generation.get() != startedGeneration) { runCatching { tls.close() }; return }
                    socket = tls
                    protocol = session
                }
                // Leaves only by an exception from reading or writing, or by a return when the
                // generation has moved on.
                while (true) {
                    val frame = Frames.read(tls.inputStream)
                    // receive runs under protocolLock, so it never overlaps send building a
                    // message from the same protocol.
                    val replies = synchronized(protocolLock) {
                        if (generation.get() != startedGeneration) return
                        session.receive(frame).also { _details.value = session.details }
                    }
                    // Replies share writeLock with commands, so frames never interleave.
                    writeLock.withLock { replies.forEach { Frames.write(tls.outputStream, it) } }
                    // The isConnected check limits CONNECTED to once per link. On later reconnects
                    // complete returns false and changes nothing.
                    if (session.started && !_state.value.isConnected) {
                        setState(ConnectionPhase.CONNECTED, "Connected to ${device.name}", device, startedGeneration)
                        connected = true
                        attempt = 0
                        completion.complete(Result.success(Unit))
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                runCatching { opened?.close() }
                synchronized(protocolLock) {
                    if (generation.get() != startedGeneration) return
                    // Clears the shared fields only if they still hold this attempt's socket.
                    if (socket === opened) { socket = null; protocol = null; _details.value = RemoteDetails() }
                }
                // Retrying cannot heal an identity change, and a first failure is reported at once.
                if (!connected || generateSequence<Throwable>(e) { it.cause }.any { it is TvIdentityChangedException }) {
                    setState(ConnectionPhase.ERROR, describe(e), device, startedGeneration)
                    completion.complete(Result.failure(e))
                    return
                }
                // The pre-increment makes the first wait after a drop retrySeconds(1) = 1 s, then
                // 2, 4, 8 and 16 s, and 30 s from the sixth attempt on.
                val wait = retrySeconds(++attempt)
                setState(ConnectionPhase.RECONNECTING, "Connection to ${device.name} lost. Reconnecting in $wait s…", device, startedGeneration)
                delay(wait * 1000)
            }
        }
    }

    override suspend fun press(key: RemoteKey): Result<Unit> = send { this.key(key.androidKeyCode) }
    override suspend fun sendText(text: String): Result<Unit> = send { this.text(text) }
    override suspend fun launchApp(uri: String): Result<Unit> = send { appLink(uri) }

    /**
     * The generation and socket are captured first. They are checked again after writeLock is
     * acquired, so a command that waited through a reconnect or disconnect is discarded rather
     * than sent on a new link.
     */
    private suspend fun send(message: RemoteProtocol.() -> ByteArray): Result<Unit> {
        val snapshot = synchronized(protocolLock) {
            if (!_state.value.isConnected || socket == null) {
                return Result.failure(IllegalStateException("Connect to the TV first. Commands are not queued while disconnected."))
            }
            generation.get() to socket!!
        }
        return ioResult {
            writeLock.withLock {
                val (startedGeneration, activeSocket) = snapshot
                val command = synchronized(protocolLock) {
                    check(generation.get() == startedGeneration && socket === activeSocket && _state.value.isConnected) {
                        "The connection changed. The old command was discarded; try again."
                    }
                    protocol?.message() ?: throw IOException("The TV handshake is incomplete.")
                }
                try {
                    Frames.write(activeSocket.getOutputStream(), command)
                } catch (error: IOException) {
                    // Closing the socket makes the session loop's blocked read fail, which sends
                    // it into its reconnect path.
                    runCatching { activeSocket.close() }
                    throw IOException("Connection interrupted. The command was not retried to avoid duplicate key presses.", error)
                }
            }
        }
    }

    /**
     * The generation is bumped first, so every in-flight operation sees a mismatch. The state
     * update passes null as its generation, so it always applies.
     */
    override fun disconnect() {
        synchronized(protocolLock) {
            generation.incrementAndGet()
            sessionJob?.cancel()
            sessionJob = null
            pairingExpiry?.cancel()
            pairingExpiry = null
            pairing?.close()
            pairing = null
            runCatching { socket?.close() }
            socket = null
            protocol = null
            _details.value = RemoteDetails()
            setState(ConnectionPhase.DISCONNECTED, "Wi-Fi remote disconnected", null, null)
        }
    }

    /**
     * An update from a stale generation is dropped silently. A null expectedGeneration applies
     * unconditionally.
     */
    private fun setState(
        phase: ConnectionPhase,
        message: String,
        device: TvDevice?,
        expectedGeneration: Int?,
    ) = synchronized(protocolLock) {
        if (expectedGeneration != null && generation.get() != expectedGeneration) return@synchronized
        _state.value = ConnectionState(
            phase = phase,
            message = message,
            deviceName = device?.name,
            transport = TransportKind.WIFI,
        )
    }

    /**
     * Runs the block on the IO dispatcher and turns exceptions into a failed Result.
     * CancellationException is rethrown, so coroutine cancellation still propagates.
     */
    private suspend fun <T> ioResult(block: suspend CoroutineScope.() -> T): Result<T> =
        withContext(Dispatchers.IO) {
            try {
                Result.success(block())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * require throws IllegalArgumentException with these messages.
     */
    private fun validate(device: TvDevice) {
        val host = device.host
        require(host.isNotBlank() && host.length <= 253 && host.none(Char::isWhitespace)) {
            "Enter the TV's IP address or local host name without spaces."
        }
        require('/' !in host && '@' !in host) { "Enter an IP address, not a website URL." }
        // The cap is 65534 because pairing uses the next port. Port 65535 is rejected, since 65536
        // would not exist.
        require(device.port in 1..65534) { "Remote port must be between 1 and 65534 (pairing uses the next port)." }
    }

    /**
     * An identity change anywhere in the cause chain gets its own message. Other messages are cut
     * to 250 characters.
     */
    private fun describe(error: Throwable): String {
        if (generateSequence(error) { it.cause }.any { it is TvIdentityChangedException }) {
            return TvIdentityChangedException().message ?: ""
        }
        if (error is SSLHandshakeException) {
            return "Secure TV handshake failed. Check device clocks, pairing and Android TV Remote Service; forget/re-pair only after verifying the television."
        }
        return error.message?.take(250)
            ?: "TV connection failed. Check that both devices use the same local network."
    }

    companion object {
        private const val PAIRING_TIMEOUT_MILLIS = 120_000L

        // Reconnect backoff in seconds for the given attempt number.
        internal fun retrySeconds(attempt: Int): Long = when (attempt) {
            0, 1 -> 1L
            2 -> 2L
            3 -> 4L
            4 -> 8L
            5 -> 16L
            else -> 30L
        }
    }
}
