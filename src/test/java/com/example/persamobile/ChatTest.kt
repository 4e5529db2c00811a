/*
 * Drives the app through MainActivity against PersaStub: log in, open a soul's chat, send a
 * message and return to the list. It checks that the sent message and a time show before the
 * reply, and that the reply text contains the model settings stored through SessionManager.
 */
package com.example.persamobile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.persamobile.data.SessionManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatTest {
    /**
     * Order 0 makes the stub the outer rule, so it is already running when the compose rule
     * launches the activity.
     */
    @get:Rule(order = 0)
    val stub = PersaStub()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun sentMessageShowsAtOnceAndTheReplyCarriesTheStoredModelSettings() {
        compose.logIn(stub)
        // This new SessionManager opens the same preferences file as the app's, so these values
        // are what the chat screen sends with the next message.
        val session = SessionManager(ApplicationProvider.getApplicationContext())
        session.setTemperature(0.25f)
        session.setMaxTokens(512)
        session.setTopP(0.5f)

        compose.waitForText("Atlas")
        compose.onNodeWithText("Atlas").performClick()
        compose.waitForText("Merhaba, ben Atlas. Bugün neyi planlıyoruz?")

        compose.onNodeWithText("Zihin ile konuş...").performTextInput("Yol haritası hazırla")
        compose.onNodeWithText("➔").performClick()
        // Asserted without waiting, so the message must show before the server's reply arrives.
        compose.onNodeWithText("Yol haritası hazırla").assertIsDisplayed()
        compose.onAllNodes(hasHourAndMinute).onFirst().assertIsDisplayed()

        compose.waitForText(
            "Atlas: \"Yol haritası hazırla\" mesajını aldım. (model=sample-org/Gemma-4-E4B-it, " +
                "temperature=0.25, maxTokens=512, topP=0.5)"
        )

        compose.onNodeWithText("←").performClick()
        compose.waitForText("Nova")
        // No input field remains once the list is back, showing the chat screen was left.
        compose.onAllNodesWithText("Zihin ile konuş...").assertCountEquals(0)
    }

    /**
     * Matches a node if any of its text entries is exactly two digits, a colon and two digits,
     * such as "09:41".
     */
    private val hasHourAndMinute = SemanticsMatcher("shows an HH:mm time") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d{2}:\\d{2}").matches(it.text) }
    }
}
