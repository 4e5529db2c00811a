/*
 * Shows one chat with a soul: a header, a scrolling message history and an input bar that sends
 * new messages. When the screen opens or the soul changes, a keyed effect loads the history from
 * ApiClient.fetchMessages. Sending adds the user's message to the list at once, then appends the
 * reply from ApiClient.sendMessage when it arrives. All of this state lives in remembered Compose
 * state inside ChatDetailScreen, and ChatBubbleItem draws each message.
 */
package com.example.persamobile.ui.souls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.persamobile.data.SessionManager
import com.example.persamobile.data.api.ApiClient
import com.example.persamobile.data.models.ChatMessage
import com.example.persamobile.data.models.ChatSendRequest
import com.example.persamobile.data.models.SoulPackage
import com.example.persamobile.theme.synapticBackground
import com.example.persamobile.theme.synapticCardBorder
import com.example.persamobile.theme.synapticCyan
import com.example.persamobile.theme.synapticGreen
import com.example.persamobile.theme.synapticSurface
import com.example.persamobile.theme.synapticSurfaceVariant
import com.example.persamobile.theme.synapticTextSecondary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

@Composable
fun ChatDetailScreen(
    soul: SoulPackage,
    sessionManager: SessionManager,
    onBack: () -> Unit
) {
    // Holds the fetched history plus any messages added locally. Each update assigns a new list,
    // never mutates the old one, so Compose sees the change and recomposes.
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Starts as true so the spinner shows on the first frame, before the effect has run.
    val loadingHistory = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // Keyed on soul.id, so the effect restarts only when a different soul is shown, not on every
    // recomposition.
    LaunchedEffect(soul.id) {
        // With no session token the effect stops here and makes no request.
        val token = sessionManager.token ?: return@LaunchedEffect
        val serverUrl = sessionManager.serverUrl
        loadingHistory.value = true
        // The fetch runs in the effect's own scope, so a change of soul.id cancels it before a late
        // result from the previous soul can overwrite messages.
        launch {
            val result = ApiClient.fetchMessages(serverUrl, token, soul.id)
            // Cleared before the result is checked, so a failed fetch also hides the spinner. The
            // screen then falls through to the greeting or the list.
            loadingHistory.value = false
            result.onSuccess {
                // A successful fetch replaces the whole list rather than merging it with what is
                // already shown.
                messages.value = it
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(synapticBackground)
    ) {
        // Header
        Surface(
            color = synapticSurface,
            border = BorderStroke(1.dp, synapticCardBorder)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Text("←", color = synapticCyan, fontSize = 24.sp)
                }
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(synapticSurfaceVariant)
                        .border(1.dp, synapticCyan, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // take(1) on an empty display name gives an empty string, so the avatar stays
                    // blank instead of throwing.
                    Text(soul.metadata.displayName.take(1).uppercase(), color = synapticCyan, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(soul.metadata.displayName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // A null cognitiveProtocol shows as "Active".
                    Text("● ${soul.cognitiveProtocol ?: "Active"}", color = synapticGreen, fontSize = 11.sp)
                }
            }
        }

        // Messages
        Box(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // The branches are checked in order: loading wins over empty, and empty wins over the
            // list. An empty history therefore shows the soul's oneOnOneGreeting, or a fixed
            // prompt if that is null.
            when {
                loadingHistory.value -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = synapticCyan)
                }
                messages.value.isEmpty() -> {
                    Text(
                        soul.oneOnOneGreeting ?: "Sohbeti başlatmak için bir mesaj yazın...",
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = synapticTextSecondary,
                        fontSize = 13.sp
                    )
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Messages are shown in list order, so the oldest appears at the top.
                        items(messages.value) { msg ->
                            ChatBubbleItem(msg)
                        }
                    }
                }
            }
        }

        // Input Bar
        Surface(
            color = synapticSurface,
            border = BorderStroke(1.dp, synapticCardBorder)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Zihin ile konuş...", color = synapticTextSecondary) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = synapticCyan,
                        unfocusedBorderColor = synapticSurfaceVariant
                    ),
                    shape = RoundedCornerShape(16.dp),
                    maxLines = 4
                )
                Spacer(Modifier.width(8.dp))
                // The enabled flag below already blocks blank input and repeat taps. The checks
                // inside onClick repeat those rules at the moment of the tap. Trimming means "  hi
                // " is sent as "hi".
                Button(
                    onClick = {
                        val text = input.value.trim()
                        if (text.isNotEmpty() && !sending.value) {
                            val token = sessionManager.token
                            if (token != null) {
                                val serverUrl = sessionManager.serverUrl
                                // Builds a new formatter on each send and stamps the message with
                                // local wall-clock time, for example 14:05. The same string is
                                // used for both the shown message and the request.
                                val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                                val userMsg = ChatMessage(
                                    role = "user",
                                    content = text,
                                    timestamp = timeStr
                                )
                                // The user's message is appended before any network call, so it
                                // appears immediately. If the send fails, it stays in the list
                                // with no reply after it.
                                messages.value = messages.value + userMsg
                                input.value = ""
                                // Setting this disables the button and swaps its arrow for a
                                // spinner until the request finishes.
                                sending.value = true
                                // scope comes from rememberCoroutineScope, so leaving the screen
                                // cancels a send that is still running.
                                scope.launch {
                                    // The request copies the model, temperature, maxTokens and
                                    // topP from sessionManager as they are at send time.
                                    val req = ChatSendRequest(
                                        role = "user",
                                        content = text,
                                        timestamp = timeStr,
                                        model = sessionManager.selectedModel,
                                        temperature = sessionManager.temperature,
                                        maxTokens = sessionManager.maxTokens,
                                        topP = sessionManager.topP
                                    )
                                    val result = ApiClient.sendMessage(serverUrl, token, soul.id, req)
                                    // Reset whatever the outcome, so a failed send unlocks the
                                    // button again.
                                    sending.value = false
                                    result.onSuccess {
                                        // Reads messages.value after the suspension, so the reply
                                        // is added to the list as it is now, not as it was when
                                        // the send began.
                                        messages.value = messages.value + it
                                    }
                                }
                            }
                        }
                    },
                    modifier = Modifier.size(48.dp),
                    enabled = !sending.value && input.value.isNotBlank(),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = synapticCyan,
                        contentColor = synapticBackground
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    if (sending.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = synapticBackground, strokeWidth = 2.dp)
                    } else {
                        Text("➔", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Draws one message as a bubble. A role equal to "user" aligns it right with the darker fill; any
 * other role, including unknown ones, aligns it left.
 */
@Composable
fun ChatBubbleItem(msg: ChatMessage) {
    val isUser = msg.role == "user"
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // The bottom corner on the sender's side is cut to 4.dp. A user bubble gets bottomEnd
        // 4.dp; any other bubble gets bottomStart 4.dp.
        val shape = RoundedCornerShape(
            topStart = 16.dp,
            topEnd = 16.dp,
            bottomStart = if (isUser) 16.dp else 4.dp,
            bottomEnd = if (isUser) 4.dp else 16.dp
        )
        val bgColor = if (isUser) Color(0xFF00566B) else synapticSurfaceVariant

        // Caps the bubble at 280.dp wide, so long text wraps and short text keeps the bubble
        // narrow.
        Surface(
            modifier = Modifier.widthIn(max = 280.dp),
            color = bgColor,
            shape = shape
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(msg.content, color = Color.White, fontSize = 14.sp)
                Spacer(Modifier.height(4.dp))
                // The timestamp is shown exactly as stored, aligned to the end of the bubble.
                Text(msg.timestamp, color = synapticTextSecondary, fontSize = 10.sp, modifier = Modifier.align(Alignment.End))
            }
        }
    }
}
