/*
 * Opens the Tasks tab and checks that a task with an empty title shows an error and sends nothing.
 * It then fills in the title and description, picks Lyra, sends, and waits for the confirmation of
 * task 1. Each task the stub receives is read back from the TASK lines it prints, which must
 * number exactly one and carry Lyra's id and the description.
 */
package com.example.persamobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TasksTest {
    @get:Rule(order = 0)
    val stub = PersaStub()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun anEmptyTitleSendsNothingAndATaskIsStoredWithTheChosenSoul() {
        compose.logIn(stub)
        compose.onNodeWithText("Tasks").performClick()

        compose.onNodeWithText("Görevi Gönder").performClick()
        compose.onNodeWithText("Görev başlığı boş olamaz.").assertIsDisplayed()

        compose.onNodeWithText("Görev Başlığı").performTextInput("Haftalık rapor")
        compose.onNodeWithText("Açıklama").performTextInput("Cuma gününe kadar")
        // The soul choices load from the server; ○ marks an unselected soul and ● the chosen one.
        compose.waitForText("○ Lyra")
        compose.onNodeWithText("○ Lyra").performClick()
        compose.onNodeWithText("● Lyra").assertIsDisplayed()
        compose.onNodeWithText("Görevi Gönder").performClick()

        compose.waitForText("Görev #1 oluşturuldu: Haftalık rapor")
        val tasks = stub.printed().filter { it.startsWith("TASK ") }
        // One line only, so the empty-title click sent no request.
        assertEquals(1, tasks.size)
        // The expected text matches the key/value spacing the stub prints.
        assertTrue(tasks[0], tasks[0].contains("\"assignedSoulId\": \"soul-lyra\""))
        assertTrue(tasks[0], tasks[0].contains("\"description\": \"Cuma gününe kadar\""))
    }
}
