/*
 * Checks, against the address of the PersaStub rule, that ApiClient turns error answers into
 * failed Results whose message is exactly the server's text; a login first supplies a valid token.
 */
package com.example.persamobile

import com.example.persamobile.data.api.ApiClient
import com.example.persamobile.data.models.TaskCreateRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** Answers outside 2xx must reach the screens as failures carrying the server's own text. */
class ApiClientTest {
    @get:Rule
    val stub = PersaStub()

    @Test
    fun nonSuccessAnswersBecomeFailuresWithTheServersErrorOrMessage() = runBlocking {
        val token = ApiClient.login(stub.url, "ayse", "ayse123").getOrThrow().token!!

        // The title " " reaches the server unchanged, since ApiClient does no trimming or checking
        // of its own.
        val blankTitle = ApiClient.createTask(stub.url, token, TaskCreateRequest(title = " "))
        assertEquals("Görev başlığı boş olamaz", blankTitle.exceptionOrNull()?.message)

        val unknownSoul = ApiClient.fetchMessages(stub.url, token, "soul-yok")
        assertEquals("Ruh bulunamadı: soul-yok", unknownSoul.exceptionOrNull()?.message)

        // An empty token is still sent, as "Bearer " with nothing after it.
        val noToken = ApiClient.fetchSouls(stub.url, "")
        assertEquals("Oturum geçersiz veya süresi dolmuş", noToken.exceptionOrNull()?.message)
    }
}
