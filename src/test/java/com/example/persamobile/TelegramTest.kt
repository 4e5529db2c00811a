/*
 * Exercises the Telegram tab against the stub. The first test checks the dialog list, closes one
 * send dialog with İptal, shows that an empty message keeps the dialog open, then sends to one
 * chat. It counts TELEGRAM lines in the stub's output and reads the dialogs back through ApiClient
 * to confirm the message reached chat-1002. The second test freezes the stub process, taps Gönder
 * twice while the first send is pending, and checks that the button is disabled and that only one
 * send arrives once the process resumes.
 */
package com.example.persamobile

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.persamobile.data.SessionManager
import com.example.persamobile.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TelegramTest {
    @get:Rule(order = 0)
    val stub = PersaStub()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun dialogsListAndASendReachesTheChosenDialog() {
        compose.logIn(stub)
        compose.onNodeWithText("Telegram").performClick()

        compose.waitForText("Proje Ekibi")
        compose.onNodeWithText("CONNECTED").assertIsDisplayed()
        // The header counts the dialogs the stub returns, three here.
        compose.onNodeWithText("Aktif Konuşmalar (3)").assertIsDisplayed()
        compose.onNodeWithText("Yarınki toplantı 10:00'da").assertIsDisplayed()
        compose.onNodeWithText("12").assertIsDisplayed()

        compose.onNodeWithText("Duyurular").performClick()
        compose.onNodeWithText("İptal").performClick()
        // After İptal the send dialog is gone entirely, not just hidden.
        compose.onAllNodesWithText("Mesaj Gönder: Duyurular").assertCountEquals(0)

        compose.onNodeWithText("Mehmet Yılmaz").performClick()
        compose.onNodeWithText("Mesaj Gönder: Mehmet Yılmaz").assertIsDisplayed()
        compose.onNodeWithText("Gönder").performClick()
        // With no text entered the dialog stays open after Gönder.
        compose.onNodeWithText("Mesaj Gönder: Mehmet Yılmaz").assertIsDisplayed()

        compose.onNodeWithText("Mesajınız").performTextInput("Toplantı saat 11'e alındı")
        compose.onNodeWithText("Gönder").performClick()
        // The dialog closing is the sign that the send finished.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Mesaj Gönder: Mehmet Yılmaz").fetchSemanticsNodes().isEmpty()
        }
        // Exactly one send reached the stub despite the earlier clicks.
        assertEquals(1, stub.printed().count { it.startsWith("TELEGRAM ") })

        val session = SessionManager(ApplicationProvider.getApplicationContext())
        // The list is read for the tg-main account with the token the app stored; the sent text
        // must now be the last message of chat-1002, the chat picked above.
        val dialogs = runBlocking { ApiClient.fetchTelegramDialogs(stub.url, session.token!!, "tg-main") }.getOrThrow()
        assertEquals("Toplantı saat 11'e alındı", dialogs.first { it.id == "chat-1002" }.lastMessage)
    }

    @Test
    fun aSecondTapWhileSendingSendsNothingMore() {
        compose.logIn(stub)
        compose.onNodeWithText("Telegram").performClick()
        compose.waitForText("Proje Ekibi")

        compose.onNodeWithText("Proje Ekibi").performClick()
        compose.onNodeWithText("Mesajınız").performTextInput("Tek sefer")
        // The stub process is stopped with SIGSTOP, so the first send cannot finish before the
        // second tap.
        stub.pause()
        compose.onNodeWithText("Gönder").performClick()
        compose.onNodeWithText("Gönder").performClick()
        // While the send is pending the button stays disabled.
        compose.onNodeWithText("Gönder").assertIsNotEnabled()
        // SIGCONT lets the stub answer the one pending request.
        stub.resume()
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Mesaj Gönder: Proje Ekibi").fetchSemanticsNodes().isEmpty()
        }
        // Exactly one send was printed, so the second tap sent nothing.
        assertEquals(1, stub.printed().count { it.startsWith("TELEGRAM ") })
    }
}
