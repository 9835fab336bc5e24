/*
 * Drives MainActivity under Robolectric against an in-process Relay on a free loopback port, with
 * extra RealtimeClient peers acting as other numbers. Each test launches the activity with the
 * relay address as the "server" extra and acts through Compose nodes found by their visible text.
 * It then polls with waitFor, which also advances the main looper's clock. The relay starts when
 * the test instance is built. tearDown closes the activity, disconnects every peer and stops the
 * relay.
 */
package com.alrevo.app

import android.content.Intent
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alrevo.app.net.RealtimeClient
import com.alrevo.app.net.ServerEvent
import com.alrevo.relay.Relay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Each job run through MainActivity against the relay stand-in on 127.0.0.1. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Port 0 makes the OS pick a free port, and the socket closes at once so the Relay can bind
     * it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private var relay = startRelay()
    private val peers = mutableListOf<Peer>()
    private var app: ActivityScenario<MainActivity>? = null

    /**
     * Blocks until the relay's onStart counts the latch down, so no client connects before it
     * listens.
     */
    private fun startRelay() = Relay(port).apply { start(); started.await() }

    /** A second client, speaking to the relay as the given number. */
    private inner class Peer(number: String) {
        val client = RealtimeClient()
        val got = CopyOnWriteArrayList<ServerEvent>()

        init {
            // Collection starts before connect because events has no replay. Unconfined appends on
            // the emitting thread, and CopyOnWriteArrayList lets the test thread read got
            // meanwhile.
            CoroutineScope(Dispatchers.Unconfined).launch { client.events.collect { got += it } }
            client.connect("ws://127.0.0.1:$port?number=$number")
            peers += this
            // Returns only after the relay's hello, so this number is online before the test goes
            // on.
            waitFor { got.any { it is ServerEvent.Hello } }
        }

        fun texts() = got.filterIsInstance<ServerEvent.Deliver>().map { String(Base64.decode(it.blobB64, Base64.DEFAULT)) }
    }

    @After
    fun tearDown() {
        app?.close()
        peers.forEach { it.client.disconnect() }
        relay.stop(1000)
    }

    // The main looper's clock is moved on too, so RealtimeClient's reconnect delays pass.
    private fun waitFor(condition: () -> Boolean) {
        // Polls roughly every 20 ms of real time for up to 15 s, and each turn also runs
        // main-looper tasks due within the next 300 ms of looper time.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            Thread.sleep(20)
        }
    }

    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = waitFor { shows(text) }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Types into the screen's one text field, then presses the button. */
    private fun enter(text: String, button: String) {
        // onNode needs exactly one node with a set-text action, or the call fails.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        click(button)
    }

    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    private fun launch() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("server", "ws://127.0.0.1:$port")
        app = ActivityScenario.launch(intent)
    }

    /** Registers through the app; returns the number its title shows. */
    private fun register(): String {
        launch()
        click("Зарегистрироваться")
        waitForText("Чаты · я ")
        val title = compose.onNodeWithText("Чаты · я ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        assertTrue(title, Regex("Чаты · я \\d{4} \\d{4}").matches(title))
        // For example, "Чаты · я 1234 5678" gives "12345678", the form the relay and Peer use.
        return title.substringAfter("я ").replace(" ", "")
    }

    @Test
    fun startShowsSetupScreen() {
        launch()
        compose.onNodeWithText("SMESS").assertExists()
        compose.onNodeWithText("Зарегистрироваться").assertExists()
    }

    @Test
    fun registerShowsOwnNumberThatTheRelayKnows() {
        val me = register()
        val peer = Peer("87654321")
        peer.client.sendText(me, "p1", b64("hi"))
        // The path "direct" shows that the relay had the app online under the number from the
        // title.
        waitFor { ServerEvent.Sent("p1", "direct") in peer.got }
    }

    @Test
    fun openChatNeedsEightDigits() {
        register()
        enter("123", "Открыть чат")
        waitForText("8 цифр")
        assertTrue(shows("Чаты · я "))
        enter("1234 5678", "Открыть чат")
        // The block button appearing marks the opened chat.
        waitForText("Заблок.")
        compose.onNodeWithText("1234 5678").assertExists()
    }

    @Test
    fun sendShowsWhetherTheRelayTookIt() {
        val peer = Peer("87654321")
        val me = register()
        enter("8765 4321", "Открыть чат")
        click("send") // blank draft: nothing goes out
        enter("привет", "send")
        waitForText("принято (direct)")
        waitFor { peer.texts() == listOf("привет") }
        // The relay fills from with the sending connection's number, so this checks that the app
        // registered as its title says.
        assertEquals(me, (peer.got.first { it is ServerEvent.Deliver } as ServerEvent.Deliver).from)

        // Once the peer has blocked this user, the relay refuses and the row says so.
        peer.client.block(me)
        // Seeing this text means the relay handled the block that came before it on the same
        // connection, before the app sends "ещё".
        peer.client.sendText(me, "p2", b64("стоп"))
        waitForText("стоп")
        enter("ещё", "send")
        waitForText("отклонено: blocked")
    }

    @Test
    fun receivedMessageIsListedAckedAndOpened() {
        val peer = Peer("87654321")
        val me = register()
        peer.client.sendText(me, "p1", b64("здравствуй"))
        waitForText("здравствуй")
        click("8765 4321")
        waitForText("Заблок.")
        compose.onNodeWithText("здравствуй").assertExists()
        click("←")
        waitForText("Открыть чат")

        // Acked, so the relay keeps nothing to deliver again to this number.
        val again = Peer(me)
        // Gives any kept message time to arrive after the hello that Peer already waited for.
        Thread.sleep(500)
        assertTrue(again.got.none { it is ServerEvent.Deliver })
    }

    @Test
    fun blockedPeerIsRefused() {
        val peer = Peer("87654321")
        val me = register()
        enter("87654321", "Открыть чат")
        click("Заблок.")
        enter("после", "send")
        // This user's block went out before that message, on the same connection.
        waitFor { peer.texts() == listOf("после") }
        peer.client.sendText(me, "p1", b64("спам"))
        // The relay answers the sender with code blocked and this id, and keeps nothing for the
        // app.
        waitFor { ServerEvent.Error("blocked", "p1") in peer.got }
        assertTrue(!shows("спам"))
    }

    @Test
    fun offlineSendGoesOutAfterReconnect() {
        val peer = Peer("87654321")
        register()
        enter("87654321", "Открыть чат")
        waitForText("онлайн (E2E)")
        // Both connections drop, and the app's client is left to reconnect by itself through the
        // looper time waitFor advances.
        relay.stop(1000)
        waitForText("не в сети")
        // The peer starts over while its reconnect waits; it must still come back with the relay.
        waitFor { peer.got.any { it is ServerEvent.Disconnected } }
        peer.client.disconnect()
        peer.client.connect("ws://127.0.0.1:$port?number=87654321")
        // Sent while nothing listens, and the last wait needs it to reach the peer once the new
        // relay is up.
        enter("пока офлайн", "send")
        // A new Relay on the same port starts with empty online, kept and blocked sets, and
        // isReuseAddr lets it bind soon after the old one closed.
        relay = startRelay()
        waitForText("онлайн (E2E)")
        waitFor { peer.texts() == listOf("пока офлайн") }
    }
}
