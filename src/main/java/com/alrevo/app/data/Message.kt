package com.alrevo.app.data

/** state is what the relay said of an own message ("" for a received one). */
data class Message(
    val id: String,
    val text: String,
    val mine: Boolean,
    val state: String = "",
)
