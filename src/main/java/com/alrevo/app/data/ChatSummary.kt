package com.alrevo.app.data

/** One row of the chats list: the peer and the last text exchanged. */
data class ChatSummary(
    val peer: String,
    val lastText: String,
)
