/*
 * Walks one logged-in session through the System tab. The test checks the user, role and server
 * shown there, replaces the default model name and recreates the activity to prove the change was
 * stored. It then sends a chat message to Nova and waits for a reply that carries that model and
 * its parameters. Last, it logs out and checks that the token and username are cleared, the server
 * address is kept and the login screen returns after a restart.
 */
package com.example.persamobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.persamobile.data.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule(order = 0)
    val stub = PersaStub()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aChangedModelOutlivesARestartReachesTheChatAndLogoutShowsLogin() {
        compose.logIn(stub)
        compose.onNodeWithText("System").performClick()
        compose.onNodeWithText("Kullanıcı: admin").assertIsDisplayed()
        compose.onNodeWithText("Rol: ADMIN").assertIsDisplayed()
        compose.onNodeWithText("Sunucu: ${stub.url}").assertIsDisplayed()

        // The field is found by its default text and overwritten, and the recreate below shows the
        // new value was saved rather than held only on screen.
        compose.onNodeWithText("sample-org/Gemma-4-E4B-it").performTextReplacement("yerel/test-modeli")
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("System").performClick()
        compose.onNodeWithText("yerel/test-modeli").assertIsDisplayed()

        compose.onNodeWithText("Souls").performClick()
        compose.waitForText("Nova")
        compose.onNodeWithText("Nova").performClick()
        compose.onNodeWithText("Zihin ile konuş...").performTextInput("Durum raporu")
        compose.onNodeWithText("➔").performClick()
        // A substring match, because the reply has more text around the echoed model name and the
        // values 0.7, 1024 and 0.9.
        compose.waitForText("(model=yerel/test-modeli, temperature=0.7, maxTokens=1024, topP=0.9)", substring = true)
        // Leaving the chat brings back the tab bar, so System can be reached.
        compose.onNodeWithText("←").performClick()

        compose.onNodeWithText("System").performClick()
        compose.onNodeWithText("Oturumu Sonlandır ve Güvenli Çıkış").performClick()
        compose.onNodeWithText("Giriş Yap").assertIsDisplayed()
        val session = SessionManager(ApplicationProvider.getApplicationContext())
        assertNull(session.token)
        assertNull(session.getUsername())
        // Logout clears the token and username but keeps the server address.
        assertEquals(stub.url, session.serverUrl)
        // The rebuilt activity still shows login, so the cleared token is what startup reads.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Giriş Yap").assertIsDisplayed()
    }
}
