/*
 * Checks the soul list that follows login and how it fails and recovers. The first test reads the
 * levels, descriptions and statuses shown for Atlas, Nova and Lyra, then narrows the list with a
 * search until nothing matches. The second plants an unknown token straight into SessionManager
 * and recreates the activity, so loading meets the server's session error. It then fetches a real
 * token through ApiClient.login, stores it and checks that Tekrar Dene loads the list again.
 */
package com.example.persamobile

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.persamobile.data.SessionManager
import com.example.persamobile.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SoulsTest {
    @get:Rule(order = 0)
    val stub = PersaStub()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun listShowsEachSoulsLevelsAndTheSearchNarrowsIt() {
        compose.logIn(stub)
        compose.waitForText("Atlas")
        // Top-level levels, then synapticConfig.current, then 50 %.
        compose.onNodeWithText("REASONING").assertIsDisplayed()
        compose.onNodeWithText("Strateji ve planlama danışmanı").assertIsDisplayed()
        // The three Dop values belong to three different souls, one for each source the comment
        // above names.
        compose.onNodeWithText("⚡ Dop: %75").assertIsDisplayed()
        compose.onNodeWithText("🧠 Sero: %62").assertIsDisplayed()
        compose.onNodeWithText("⚡ Dop: %87").assertIsDisplayed()
        compose.onNodeWithText("🔥 Nora: %25").assertIsDisplayed()
        compose.onNodeWithText("⚡ Dop: %50").assertIsDisplayed()
        // Exactly two ACTIVE labels, so the status is drawn per soul and not every soul has it.
        compose.onAllNodesWithText("ACTIVE").assertCountEquals(2)

        // The query is part of no soul's name, so Lyra's match has to come from another of its
        // fields; Atlas and Nova must drop out entirely.
        compose.onNodeWithText("Ruh veya ajan ara...").performTextInput("hikâye")
        compose.onNodeWithText("Lyra").assertIsDisplayed()
        compose.onAllNodesWithText("Atlas").assertCountEquals(0)
        compose.onAllNodesWithText("Nova").assertCountEquals(0)

        // The search field is now found by its current content.
        compose.onNodeWithText("hikâye").performTextReplacement("yokböyleruh")
        compose.onNodeWithText("Arama kriterine uygun aktif ruh/ajan bulunamadı.").assertIsDisplayed()
    }

    @Test
    fun aFailedLoadShowsTheServersErrorAndTekrarDeneLoadsAgain() {
        val session = SessionManager(ApplicationProvider.getApplicationContext())
        session.setServerUrl(stub.url)
        session.setToken("bilinmeyen-anahtar")
        session.setUsername("admin")
        // The activity already started before these values were written, so it is recreated to
        // read them.
        compose.activityRule.scenario.recreate()

        compose.waitForText("Oturum geçersiz veya süresi dolmuş")
        // getOrThrow fails the test if the stub refuses the login; the retry has to pick up the
        // token written on the next line.
        val login = runBlocking { ApiClient.login(stub.url, "admin", "persa123") }.getOrThrow()
        session.setToken(login.token)
        compose.onNodeWithText("Tekrar Dene").performClick()
        compose.waitForText("Atlas")
    }
}
