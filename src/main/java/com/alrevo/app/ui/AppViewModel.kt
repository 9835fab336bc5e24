/*
 * Holds the chat screen state and links it to a single RealtimeClient. User actions either update
 * UiState or call the client, and events collected in init are folded into three StateFlows. An
 * own message is added with a fresh UUID and the state "отправка…", and a later Sent or Error
 * event naming that id rewrites the state. A received message is Base64-decoded, skipped if its id
 * is already listed, and acked. Each new message moves its peer to the head of the chats list.
 */
package com.alrevo.app.ui

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrevo.app.data.ChatSummary
import com.alrevo.app.data.Message
import com.alrevo.app.net.RealtimeClient
import com.alrevo.app.net.ServerEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

/** Owns the one RealtimeClient and turns its events into screen state. */
class AppViewModel(private val server: String) : ViewModel() {

    private val client = RealtimeClient()

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui

    private val _chats = MutableStateFlow<List<ChatSummary>>(emptyList())
    val chats: StateFlow<List<ChatSummary>> = _chats

    // Messages by peer number.
    private val _messages = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    val messages: StateFlow<Map<String, List<Message>>> = _messages

    init {
        // Collects before any connect, since the events flow has no replay.
        viewModelScope.launch { client.events.collect(::onEvent) }
    }

    fun register() {
        // The range keeps the number at exactly 8 digits with no leading zero. myNumber is set
        // only when Hello comes back.
        val number = (10_000_000..99_999_999).random().toString()
        _ui.update { it.copy(status = "Подключение…") }
        client.connect("$server?number=$number")
    }

    fun openChat(text: String) {
        // Spaces are dropped before the check, so "1234 5678" opens 12345678, while "123" or
        // "1234-5678" only sets the status.
        val number = text.filter { it != ' ' }
        if (number.length == 8 && number.all { it.isDigit() }) {
            _ui.update { it.copy(openPeer = number, status = "") }
        } else {
            _ui.update { it.copy(status = "В номере 8 цифр") }
        }
    }

    fun closeChat() {
        _ui.update { it.copy(openPeer = null, status = "") }
    }

    fun send(text: String) {
        val peer = _ui.value.openPeer ?: return
        if (text.isBlank()) return
        val id = UUID.randomUUID().toString()
        // The row shows before the client is called, and its state changes only when a Sent or
        // Error event names this id.
        addMessage(peer, Message(id, text, mine = true, state = "отправка…"))
        client.sendText(peer, id, Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP))
    }

    fun blockOpenPeer() {
        val peer = _ui.value.openPeer ?: return
        client.block(peer)
        _ui.update { it.copy(status = "${formatNumber(peer)} заблокирован") }
    }

    private fun onEvent(e: ServerEvent) {
        when (e) {
            is ServerEvent.Hello -> _ui.update { it.copy(registered = true, myNumber = e.number) }
            ServerEvent.Connected -> _ui.update { it.copy(connected = true, status = "") }
            is ServerEvent.Disconnected -> _ui.update { it.copy(connected = false, status = "Нет связи: ${e.reason}") }
            is ServerEvent.Deliver -> {
                // A kept message comes again after a reconnect if its ack was lost.
                if (_messages.value[e.from].orEmpty().none { it.id == e.id }) {
                    addMessage(e.from, Message(e.id, String(Base64.decode(e.blobB64, Base64.DEFAULT)), mine = false))
                }
                // Acked even when a duplicate was skipped, so the relay can drop its copy.
                client.ack(e.id)
            }
            is ServerEvent.Sent -> setState(e.id, "принято (${e.path})")
            is ServerEvent.Error -> {
                // An Error with no id only changes the status line.
                if (e.id != null) setState(e.id, "отклонено: ${e.code}")
                _ui.update { it.copy(status = "Ошибка: ${e.code}") }
            }
        }
    }

    private fun addMessage(peer: String, msg: Message) {
        _messages.update { it + (peer to it[peer].orEmpty() + msg) }
        // The peer moves to the head with this text, and its older row is removed, so each peer
        // appears once.
        _chats.update { list -> listOf(ChatSummary(peer, msg.text)) + list.filter { it.peer != peer } }
    }

    /**
     * Every peer's list is scanned because the event carries no peer, and only own messages match,
     * so a received message with the same id is left unchanged.
     */
    private fun setState(id: String, state: String) {
        _messages.update { all ->
            all.mapValues { (_, list) -> list.map { if (it.id == id && it.mine) it.copy(state = state) else it } }
        }
    }

    override fun onCleared() {
        client.disconnect()
    }

    companion object {
        /** "12345678" → "1234 5678". */
        fun formatNumber(number: String): String = number.chunked(4).joinToString(" ")
    }
}
