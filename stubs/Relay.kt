// Stand-in for the SMESS relay server, which can't be had here: a small WebSocket relay that
// speaks the protocol fixed by net/RealtimeClient.kt (see README). Run on its own with a port
// argument, or started in-process by the tests.
package com.alrevo.relay

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch

class Relay(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    private class Kept(val id: String, val from: String, val to: String, val blob: String, val ts: Long)

    private val online = HashMap<String, WebSocket>()
    // Each message stays here until its receiver acks it.
    private val kept = ArrayList<Kept>()
    // Pairs (who blocked, whom).
    private val blocked = HashSet<Pair<String, String>>()
    val started = CountDownLatch(1)

    init {
        isReuseAddr = true
    }

    override fun onStart() = started.countDown()

    @Synchronized
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val number = URI(handshake.resourceDescriptor).query.orEmpty().split("&")
            .firstOrNull { it.startsWith("number=") }?.substringAfter("=")
        if (number == null || !isNumber(number)) return conn.close(1008, "number")
        conn.setAttachment(number)
        online[number] = conn
        conn.send(JSONObject().put("type", "hello").put("number", number).toString())
        kept.filter { it.to == number }.forEach { deliver(conn, it) }
    }

    @Synchronized
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        online.remove(conn.getAttachment<String>() ?: return, conn)
    }

    @Synchronized
    override fun onMessage(conn: WebSocket, text: String) {
        val me = conn.getAttachment<String>() ?: return
        val o = JSONObject(text)
        when (o.optString("type")) {
            "send" -> {
                val id = o.getString("id")
                val to = o.getString("to")
                when {
                    !isNumber(to) -> conn.send(error("bad_number", id))
                    (to to me) in blocked -> conn.send(error("blocked", id))
                    else -> {
                        val m = Kept(id, me, to, o.getString("blob_b64"), System.currentTimeMillis())
                        kept += m
                        val peer = online[to]
                        peer?.let { deliver(it, m) }
                        conn.send(JSONObject().put("type", "sent").put("id", id)
                            .put("path", if (peer != null) "direct" else "stored").toString())
                    }
                }
            }
            "ack" -> kept.removeIf { it.id == o.getString("id") && it.to == me }
            "block" -> blocked += me to o.getString("number")
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    private fun isNumber(s: String) = s.length == 8 && s.all { it.isDigit() }

    private fun deliver(conn: WebSocket, m: Kept) = conn.send(
        JSONObject().put("type", "deliver").put("id", m.id).put("from", m.from)
            .put("blob_b64", m.blob).put("ts", m.ts).toString()
    )

    private fun error(code: String, id: String?) =
        JSONObject().put("type", "error").put("code", code).putOpt("id", id).toString()
}

fun main(args: Array<String>) {
    val relay = Relay(args.firstOrNull()?.toInt() ?: 8080)
    relay.start()
    relay.started.await()
    println("relay on ws://127.0.0.1:${relay.port}")
}
