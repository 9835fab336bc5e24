/*
 * Immutable screen state whose defaults describe an unregistered, disconnected screen.
 */
package com.alrevo.app.ui

data class UiState(
    val registered: Boolean = false,
    val myNumber: String? = null,
    val connected: Boolean = false,
    val status: String = "",
    val openPeer: String? = null,
)
