package com.example.persamobile

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement

/** Waits for answers from the stand-in server to reach the screen. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Logs in through LoginScreen as a user would and waits for the tabs. */
fun ComposeTestRule.logIn(stub: PersaStub, username: String = "admin", password: String = "persa123") {
    // The field already holds a default address, so its text is replaced rather than appended to.
    onNodeWithText("Sunucu Adresi").performTextReplacement(stub.url)
    onNodeWithText("Kullanıcı Adı").performTextInput(username)
    onNodeWithText("Şifre").performTextInput(password)
    onNodeWithText("Giriş Yap").performClick()
    // "Souls" is a tab label, so once it appears the login has succeeded and the tabs are shown.
    waitForText("Souls")
}
