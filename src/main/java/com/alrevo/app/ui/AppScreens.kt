/*
 * Shows one of three Compose screens, chosen from AppViewModel state: registration until the user
 * is registered, a single conversation while a peer is open, otherwise the chat list. RootScreen
 * collects the view model's ui, chats and messages flows and hands plain values and view-model
 * method references down to the screens. The screens keep only their own text-field drafts and
 * report every action through those callbacks. Phone numbers are always shown through
 * AppViewModel.formatNumber.
 */
package com.alrevo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.alrevo.app.data.ChatSummary
import com.alrevo.app.data.Message

/**
 * Fixed colours for screen backgrounds and app bars, set apart from MaterialTheme's colour scheme,
 * while text colours still come from the theme.
 */
private val LightBg = Color(0xFFFAFAF7)
private val LightSurface = Color.White

/** Корень приложения. */
@Composable
fun RootScreen(vm: AppViewModel) {
    // Each delegated read subscribes RootScreen, so a new value from any of the three flows
    // recomposes it; collection pauses while the lifecycle is below STARTED.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val chats by vm.chats.collectAsStateWithLifecycle()
    val messages by vm.messages.collectAsStateWithLifecycle()

    // The order of branches matters: an unregistered user always sees SetupScreen, even if
    // openPeer is already set.
    when {
        !ui.registered -> SetupScreen(ui, vm)
        // The message map is indexed by the open peer; a peer with no entry yet gets an empty
        // list, so a new chat opens blank.
        ui.openPeer != null -> ChatScreen(
            peer = ui.openPeer!!,
            myNumber = ui.myNumber,
            status = ui.status,
            connected = ui.connected,
            messages = messages[ui.openPeer] ?: emptyList(),
            onBack = vm::closeChat,
            onSend = vm::send,
            onBlock = vm::blockOpenPeer,
        )
        else -> ChatsScreen(ui, chats, vm::openChat)
    }
}

/**
 * Registration takes no input: the button only calls vm.register(), and any status text appears
 * below it in monospace.
 */
@Composable
private fun SetupScreen(ui: UiState, vm: AppViewModel) {
    Column(
        Modifier
            .fillMaxSize()
            .background(LightBg)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("SMESS", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onBackground)
        Text("Номер выдаётся случайно (8 цифр). Имя не нужно.", color = MaterialTheme.colorScheme.onBackground)
        Button(onClick = { vm.register() }, modifier = Modifier.fillMaxWidth()) {
            Text("Зарегистрироваться")
        }
        if (ui.status.isNotBlank()) Text(ui.status, fontFamily = FontFamily.Monospace)
    }
}

@Composable
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
private fun ChatsScreen(ui: UiState, chats: List<ChatSummary>, onOpen: (String) -> Unit) {
    // The typed peer number lives only while ChatsScreen stays in composition, so opening a chat
    // and returning starts with an empty field.
    var peer by remember { mutableStateOf("") }
    Scaffold(
        containerColor = LightBg,
        topBar = {
            TopAppBar(
                title = { Text("Чаты · я ${AppViewModel.formatNumber(ui.myNumber ?: "")}") },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = LightSurface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .padding(16.dp)
                .fillMaxSize()
                .background(LightBg),
        ) {
            OutlinedTextField(
                value = peer,
                onValueChange = { peer = it.filter { c -> c.isDigit() || c == ' ' }.take(9) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Номер собеседника") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // The field text goes to onOpen exactly as typed, spaces included, and the field is
            // not cleared.
            Button(onClick = { onOpen(peer) }, modifier = Modifier.fillMaxWidth()) {
                Text("Открыть чат")
            }
            if (ui.status.isNotBlank()) Text(ui.status, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))
            // weight(1f) gives the list whatever height is left below the input, button and
            // divider.
            LazyColumn(Modifier.weight(1f)) {
                // Keying by peer keeps each row's identity when the list reorders; Compose
                // requires these keys to be unique, so two summaries for the same peer would fail.
                items(chats, key = { it.peer }) { chat ->
                    ChatItem(chat, onOpen)
                }
            }
        }
    }
}

@Composable
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
private fun ChatScreen(
    peer: String,
    myNumber: String?,
    status: String,
    connected: Boolean,
    messages: List<Message>,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
    onBlock: () -> Unit,
) {
    // The draft survives recomposition but is lost when this screen leaves composition.
    var draft by remember { mutableStateOf("") }
    Scaffold(
        containerColor = LightBg,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(AppViewModel.formatNumber(peer))
                        // The subtitle reflects only the connected flag passed in from UiState.
                        Text(
                            if (connected) "онлайн (E2E)" else "не в сети",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },
                navigationIcon = { TextButton(onClick = onBack) { Text("←") } },
                actions = { TextButton(onClick = onBlock) { Text("Заблок.") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = LightSurface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .background(LightBg)
                .padding(12.dp),
        ) {
            // Messages are keyed by id, which must be unique within the list.
            LazyColumn(Modifier.weight(1f)) {
                items(messages, key = { it.id }) { msg -> MessageRow(msg) }
            }
            if (status.isNotBlank()) {
                Text(status, style = MaterialTheme.typography.labelSmall)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение") },
                )
                // The draft is cleared right after onSend returns, whatever onSend did with it.
                Button(onClick = {
                    onSend(draft)
                    draft = ""
                }) { Text("send") }
            }
            // The footer repeats the user's own number, empty when myNumber is null.
            Text(
                "я ${AppViewModel.formatNumber(myNumber ?: "")}",
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * The whole row is clickable and goes through the same onOpen callback as the chats screen's open
 * button, passing the summary's peer.
 */
@Composable
private fun ChatItem(chat: ChatSummary, onOpen: (String) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onOpen(chat.peer) }
            .padding(vertical = 8.dp),
    ) {
        Text(AppViewModel.formatNumber(chat.peer), color = MaterialTheme.colorScheme.onBackground)
        // The preview is limited to one line, so long texts are truncated.
        Text(chat.lastText, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

@Composable
private fun MessageRow(msg: Message) {
    // Own messages sit on the right, with what the relay said of them.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalAlignment = if (msg.mine) Alignment.End else Alignment.Start,
    ) {
        Text(msg.text, color = MaterialTheme.colorScheme.onBackground)
        // The delivery state line is drawn only when the message carries a non-blank state.
        if (msg.state.isNotBlank()) Text(msg.state, style = MaterialTheme.typography.labelSmall)
    }
}
