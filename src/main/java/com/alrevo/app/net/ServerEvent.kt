/*
 * Lists the events RealtimeClient emits: decoded server messages (hello, deliver, sent, error) and
 * the connection-state changes Connected and Disconnected.
 */
package com.alrevo.app.net

sealed interface ServerEvent {
    data class Hello(val number: String) : ServerEvent
    data class Deliver(
        val id: String,
        val from: String,
        val blobB64: String,
        val ts: Long,
    ) : ServerEvent

    data class Sent(
        val id: String,
        val path: String,
    ) : ServerEvent

    data class Error(
        val code: String,
        val id: String?,
    ) : ServerEvent

    data object Connected : ServerEvent
    data class Disconnected(val reason: String? = null) : ServerEvent
}
