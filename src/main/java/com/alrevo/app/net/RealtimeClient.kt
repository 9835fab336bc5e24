/*
 * Keeps one OkHttp WebSocket open to a given URL, decodes incoming JSON frames into ServerEvent
 * values on a shared flow, and serializes outgoing commands as JSON. connect records the URL and
 * enables reconnection. After that, onClosed and onFailure schedule reopen attempts on the main
 * looper with a linearly growing delay. Payloads sent while no socket is open wait in a queue and
 * are flushed in order once onOpen fires. disconnect clears the run flag and pending callbacks
 * first, so the close it triggers does not start a new reconnect.
 */
package com.alrevo.app.net

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * 1:1 전달용 WebSocket 클라이언트 (blob 문자열을 그대로 전달).
 */
class RealtimeClient {

    /**
     * A read timeout of 0 disables it, so a socket idling while it waits for server pushes is not
     * dropped; the 20-second pings keep the link checked instead.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    private val socket = AtomicReference<WebSocket?>(null)
    private val opened = AtomicBoolean(false)
    private val shouldRun = AtomicBoolean(false)
    /**
     * Holds already-serialized payloads produced while the socket is not open; only flushPending
     * drains it.
     */
    private val pending = ConcurrentLinkedQueue<String>()

    private var lastUrl: String? = null
    private var reconnectAttempt = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    private val reconnectScheduled = AtomicBoolean(false)
    // Bumped by each openSocket, so a replaced socket's late failure can be told apart.
    private val generation = AtomicInteger(0)

    /**
     * With no replay, late collectors see only future events. The extra buffer with DROP_OLDEST
     * lets tryEmit from OkHttp threads always succeed, discarding the oldest events when
     * collectors lag.
     */
    private val _events = MutableSharedFlow<ServerEvent>(
        replay = 0,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<ServerEvent> = _events

    fun connect(wsUrl: String) {
        lastUrl = wsUrl
        shouldRun.set(true)
        reconnectAttempt = 0
        openSocket(wsUrl)
    }

    fun disconnect() {
        shouldRun.set(false)
        mainHandler.removeCallbacksAndMessages(null)
        reconnectScheduled.set(false)
        opened.set(false)
        // Code 1000 is a normal closure; the resulting onClosed reaches scheduleReconnect, which
        // returns because shouldRun is now false.
        socket.getAndSet(null)?.close(1000, "bye")
    }

    private fun openSocket(wsUrl: String) {
        // Cancelling the previous socket makes it fail, and the generation check in onFailure
        // drops that late failure.
        socket.getAndSet(null)?.cancel()
        opened.set(false)
        val gen = generation.incrementAndGet()

        val req = Request.Builder().url(wsUrl).build()
        val ws = client.newWebSocket(
            req,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened.set(true)
                    reconnectAttempt = 0
                    _events.tryEmit(ServerEvent.Connected)
                    flushPending(webSocket)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    val o = JSONObject(text)
                    // optString yields an empty string for a missing type, so frames without a
                    // known type fall to the empty branch and are ignored.
                    when (o.optString("type")) {
                        "hello" -> _events.tryEmit(ServerEvent.Hello(o.getString("number")))
                        "deliver" -> _events.tryEmit(
                            ServerEvent.Deliver(
                                id = o.getString("id"),
                                from = o.getString("from"),
                                blobB64 = o.getString("blob_b64"),
                                ts = o.optLong("ts"),
                            )
                        )
                        "sent" -> _events.tryEmit(
                            ServerEvent.Sent(
                                id = o.getString("id"),
                                path = o.optString("path", ""),
                            )
                        )
                        "error" -> _events.tryEmit(
                            ServerEvent.Error(
                                code = o.optString("code"),
                                id = o.optString("id").takeIf { it.isNotBlank() },
                            )
                        )
                        else -> {}
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Echoing the server's close completes the handshake so that onClosed fires
                    // and a reconnect can be scheduled.
                    webSocket.close(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    opened.set(false)
                    _events.tryEmit(ServerEvent.Disconnected("closed $code $reason"))
                    scheduleReconnect()
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Ignored once openSocket has replaced this socket.
                    if (gen != generation.get()) return
                    opened.set(false)
                    val detail = buildString {
                        append(t.javaClass.simpleName).append(": ").append(t.message ?: "unknown")
                        if (response != null) {
                            append(" HTTP ").append(response.code)
                        }
                    }
                    _events.tryEmit(ServerEvent.Disconnected(detail))
                    scheduleReconnect()
                }
            }
        )
        socket.set(ws)
    }

    private fun scheduleReconnect() {
        if (!shouldRun.get()) return
        val url = lastUrl ?: return
        // Only one reconnect may be pending, so duplicate triggers from onClosed, onFailure and
        // enqueueOrSend are dropped.
        if (!reconnectScheduled.compareAndSet(false, true)) return
        // The delay grows one second per attempt: attempt 1 waits 1000 ms, attempt 5 waits 5000
        // ms, and from attempt 15 on it stays at 15000 ms. onOpen and connect reset the count.
        reconnectAttempt++
        val delayMs = (1_000L * reconnectAttempt.coerceAtMost(15))
            .coerceAtMost(15_000L)
        mainHandler.postDelayed({
            reconnectScheduled.set(false)
            // Re-checked after the delay because disconnect or a successful open may have happened
            // meanwhile.
            if (shouldRun.get() && !opened.get()) {
                openSocket(url)
            }
        }, delayMs)
    }

    private fun flushPending(webSocket: WebSocket) {
        while (true) {
            val msg = pending.poll() ?: break
            webSocket.send(msg)
        }
    }

    fun sendText(to: String, id: String, blobB64: String): Boolean {
        return enqueueOrSend(
            JSONObject()
                .put("type", "send")
                .put("id", id)
                .put("to", to)
                .put("blob_b64", blobB64)
                .toString()
        )
    }

    fun ack(id: String) {
        enqueueOrSend(JSONObject().put("type", "ack").put("id", id).toString())
    }

    fun block(number: String) {
        enqueueOrSend(JSONObject().put("type", "block").put("number", number).toString())
    }

    private fun enqueueOrSend(payload: String): Boolean {
        val ws = socket.get()
        return if (ws != null && opened.get()) {
            // Returns OkHttp's send result, which is false when the socket is closing or its
            // outgoing buffer is full.
            ws.send(payload)
        } else {
            pending.add(payload)
            // Queues the payload and triggers a reconnect only after connect and before
            // disconnect; a queued payload reports true even though it has not been sent yet.
            if (shouldRun.get() && lastUrl != null && !opened.get()) {
                scheduleReconnect()
            }
            true
        }
    }
}
