/*
 * Drives MainActivity's login screen against the PersaStub server, then reads what the app
 * persisted through a new SessionManager. The first test logs in, checks the stored token, server,
 * user and role, and recreates the activity to show that a stored session opens the tabs at once.
 * The second checks that an incomplete form and a rejected password both keep the login screen and
 * store no token.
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest {
    /**
     * Order 0 makes the stub the outer rule, so its process is running and url is set before the
     * activity launches.
     */
    @get:Rule(order = 0)
    val stub = PersaStub()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun loginStoresTheSessionAndARestartOpensTheTabs() {
        compose.onNodeWithText("http://localhost:8080").assertIsDisplayed()
        compose.onNodeWithText("Kullanıcı Adı").assertIsDisplayed()
        compose.onNodeWithText("Şifre").assertIsDisplayed()

        compose.logIn(stub)

        // A new SessionManager on the application context reads the persisted values, not the
        // screen's own state.
        val session = SessionManager(ApplicationProvider.getApplicationContext())
        assertNotNull(session.token)
        assertEquals(stub.url, session.serverUrl)
        assertEquals("admin", session.getUsername())
        assertEquals("ADMIN", session.getUserRole())
        compose.onNodeWithText(stub.url.removePrefix("http://")).assertIsDisplayed()
        compose.onNodeWithText("admin").assertIsDisplayed()

        // After the rebuild the tabs show and no Giriş Yap node exists, so startup must read the
        // stored session.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Souls").assertIsDisplayed()
        compose.onAllNodesWithText("Giriş Yap").assertCountEquals(0)
    }

    @Test
    fun emptyFieldsAndAWrongPasswordKeepTheLoginScreen() {
        compose.onNodeWithText("Sunucu Adresi").performTextReplacement(stub.url)
        compose.onNodeWithText("Kullanıcı Adı").performTextInput("admin")
        compose.onNodeWithText("Giriş Yap").performClick()
        // The message is asserted at once, with no wait, while the password field is still empty.
        compose.onNodeWithText("Lütfen sunucu adresi, kullanıcı adı ve şifreyi girin.").assertIsDisplayed()

        compose.onNodeWithText("Şifre").performTextInput("yanlis")
        compose.onNodeWithText("Giriş Yap").performClick()
        // This time the stub answers, so the error is polled for up to 15 seconds.
        compose.waitForText("Kullanıcı adı veya şifre hatalı")
        assertEquals(null, SessionManager(ApplicationProvider.getApplicationContext()).token)
    }
}
