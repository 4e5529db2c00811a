/*
 * Sends JSON requests to the Persa server and decodes the answers into model classes. Each public
 * method fixes an HTTP method and path and hands off to call, which switches to the IO dispatcher,
 * joins the base address and path, runs exchange and decodes the text into the expected type. Any
 * exception on the way, from connecting, a non-2xx status or decoding, ends up as a failed Result
 * rather than being thrown. Callers pass the address and token on every call; no session state is
 * kept here.
 */
package com.example.persamobile.data.api

import com.example.persamobile.data.models.ChatMessage
import com.example.persamobile.data.models.ChatSendRequest
import com.example.persamobile.data.models.GenericSuccessResponse
import com.example.persamobile.data.models.LoginResponse
import com.example.persamobile.data.models.SoulPackage
import com.example.persamobile.data.models.TaskCreateRequest
import com.example.persamobile.data.models.TelegramConnection
import com.example.persamobile.data.models.TelegramDialog
import com.example.persamobile.data.models.TelegramSendRequest

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Talks JSON to the Persa server. Every call runs on the IO dispatcher and returns a Result; an
 * answer outside 2xx becomes a failure whose message is the server's "error" (or "message").
 */
object ApiClient {

    // encodeDefaults so that a request carries every field, such as ChatSendRequest's model
    // settings, even when a caller left them at their defaults.
    private val json = Json {
        // Server fields the models do not declare are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    suspend fun login(serverUrl: String, username: String, password: String): Result<LoginResponse> =
        call(serverUrl, "POST", "/api/auth/login", null,
            json.encodeToString(mapOf("username" to username, "password" to password)))

    suspend fun fetchSouls(serverUrl: String, token: String): Result<List<SoulPackage>> =
        call(serverUrl, "GET", "/api/souls", token)

    suspend fun fetchMessages(serverUrl: String, token: String, soulId: String): Result<List<ChatMessage>> =
        call(serverUrl, "GET", "/api/souls/$soulId/messages", token)

    suspend fun sendMessage(serverUrl: String, token: String, soulId: String, request: ChatSendRequest): Result<ChatMessage> =
        call(serverUrl, "POST", "/api/souls/$soulId/messages", token, json.encodeToString(request))

    suspend fun createTask(serverUrl: String, token: String, request: TaskCreateRequest): Result<GenericSuccessResponse> =
        call(serverUrl, "POST", "/api/tasks", token, json.encodeToString(request))

    suspend fun fetchTelegramConnections(serverUrl: String, token: String): Result<List<TelegramConnection>> =
        call(serverUrl, "GET", "/api/telegram/connections", token)

    suspend fun fetchTelegramDialogs(serverUrl: String, token: String, connId: String): Result<List<TelegramDialog>> =
        call(serverUrl, "GET", "/api/telegram/connections/$connId/dialogs", token)

    suspend fun sendTelegramMessage(serverUrl: String, token: String, connId: String, request: TelegramSendRequest): Result<GenericSuccessResponse> =
        call(serverUrl, "POST", "/api/telegram/connections/$connId/messages", token, json.encodeToString(request))

    private suspend inline fun <reified T> call(
        serverUrl: String,
        method: String,
        path: String,
        token: String?,
        body: String? = null
    ): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            // trimEnd('/') keeps a stored address ending in a slash from producing "//api/..."
            // when joined with a path that begins with one.
            val text = exchange(serverUrl.trimEnd('/') + path, method, token, body)
            json.decodeFromString<T>(text)
        }
    }

    /** Sends one request and returns the body of a 2xx answer; any other answer throws. */
    private fun exchange(url: String, method: String, token: String?, body: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Accept", "application/json")
            // A non-null token is sent even when empty, giving the header "Bearer " with nothing
            // after it.
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // For a 4xx or 5xx answer the body comes from errorStream, which may be null; orEmpty
            // then turns that into an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // A body like {"error":"Ruh bulunamadı"} gives that text; an empty or non-JSON
                // body, say on status 404, falls back to "HTTP 404".
                throw IOException(serverMessage(text) ?: "HTTP $code")
            }
            return text
        } finally {
            connection.disconnect()
        }
    }

    private fun serverMessage(text: String): String? = runCatching {
        // A parse failure, a body that is not an object, or an "error" that is itself an object
        // all yield null. A present "error" key wins over "message" even when its value is JSON
        // null, which then also yields null.
        val body = json.parseToJsonElement(text).jsonObject
        (body["error"] ?: body["message"])?.jsonPrimitive?.contentOrNull
    }.getOrNull()
}
