/*
 * Shows the dialogs of the user's Telegram connections and lets the user send a text message to
 * one of them. On first composition the connection list is fetched and, if nothing is selected
 * yet, the first connection is chosen. That choice keys a second effect, which fetches that
 * connection's dialogs. All screen state lives in remembered MutableState holders that the private
 * helpers write to from coroutines in the screen's scope. A non-null selectedDialogForMsg opens
 * the send dialog, and the message request runs on the same scope.
 */
package com.example.persamobile.ui.telecom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.persamobile.data.SessionManager
import com.example.persamobile.data.api.ApiClient
import com.example.persamobile.data.models.TelegramConnection
import com.example.persamobile.data.models.TelegramDialog
import com.example.persamobile.data.models.TelegramSendRequest
import com.example.persamobile.theme.synapticBackground
import com.example.persamobile.theme.synapticCyan
import com.example.persamobile.theme.synapticGreen
import com.example.persamobile.theme.synapticRed
import com.example.persamobile.theme.synapticSurface
import com.example.persamobile.theme.synapticTextSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TelegramScreen(sessionManager: SessionManager) {
    // Filled only by a successful loadConnections call; the header status badge looks up the
    // selected connection in this list.
    val telegramConnections = remember { mutableStateOf<List<TelegramConnection>>(emptyList()) }
    // Stays null until loadConnections picks the first connection; it is the key of the
    // dialog-loading effect, so every change reloads the dialogs.
    val selectedConnectionId = remember { mutableStateOf<String?>(null) }
    val activeDialogs = remember { mutableStateOf<List<TelegramDialog>>(emptyList()) }
    // Starts as true so the spinner shows on the first frame, before the connection fetch has run.
    val isLoadingConnections = remember { mutableStateOf(true) }
    val isLoadingDialogs = remember { mutableStateOf(false) }
    
    // While this is non-null, the send AlertDialog is shown for that dialog; dismiss, cancel and a
    // successful send set it back to null.
    val selectedDialogForMsg = remember { mutableStateOf<TelegramDialog?>(null) }
    // One text shared by every dialog; cancel does not clear it, so typed text remains when
    // another dialog is opened.
    val msgText = remember { mutableStateOf("") }
    // Disables the send button while a request is in flight; it is set before launching and reset
    // in sendTelegramMessage.
    val isSendingMsg = remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when the screen leaves composition, which also stops
    // any pending fetch or send.
    val coroutineScope = rememberCoroutineScope()

    // The Unit key runs this once each time the screen enters composition.
    LaunchedEffect(Unit) {
        loadConnections(sessionManager, coroutineScope, isLoadingConnections, telegramConnections, selectedConnectionId)
    }

    // Restarts whenever the selected id changes; a null id loads nothing.
    LaunchedEffect(selectedConnectionId.value) {
        val connId = selectedConnectionId.value
        if (connId != null) {
            loadDialogs(sessionManager, coroutineScope, isLoadingDialogs, activeDialogs, connId)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(synapticBackground).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("\u2708\uFE0F Telegram Userbot Paneli", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            
            // This is null when no id is selected or the id is not in the list; the badge then
            // reads "OFFLINE" and uses the red colours.
            val activeConn = telegramConnections.value.find { it.id == selectedConnectionId.value }
            // Only the exact status "CONNECTED" gets the green background and text; any other
            // value, such as "ERROR", gets the red pair.
            Surface(shape = RoundedCornerShape(8.dp), color = if (activeConn?.status == "CONNECTED") Color(0x3023D160) else Color(0x30FF4646)) {
                Text(
                    text = activeConn?.status ?: "OFFLINE",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = if (activeConn?.status == "CONNECTED") synapticGreen else synapticRed,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Checked in order: loading, then empty, then the list. A failed fetch also ends in the
        // empty-state message, because the list keeps its initial empty value.
        if (isLoadingConnections.value) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = synapticCyan)
            }
        } else if (telegramConnections.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Henüz tanımlı Telegram hesabı bulunmuyor.", color = synapticTextSecondary, fontSize = 13.sp)
            }
        } else {
            // The count reflects the current list, which can still hold the previous connection's
            // dialogs while new ones load.
            Text("Aktif Konuşmalar (${activeDialogs.value.size})", color = synapticTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(8.dp))

            if (isLoadingDialogs.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = synapticCyan)
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Dialog ids serve as LazyColumn keys, so they must be unique within the list.
                    items(activeDialogs.value, key = { it.id }) { dialog ->
                        TelegramDialogItem(dialog, selectedDialogForMsg)
                    }
                }
            }
        }
    }

    // The captured dialog fixes both the title and the chat the message goes to, even if the state
    // changes during sending.
    selectedDialogForMsg.value?.let { dialog ->
        AlertDialog(
            onDismissRequest = { selectedDialogForMsg.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        val token = sessionManager.token ?: return@Button
                        val connId = selectedConnectionId.value ?: return@Button
                        if (msgText.value.isNotBlank()) {
                            // Set before launching so the disabled button blocks a second tap
                            // during the request. A missing token or connection, or blank text,
                            // makes the click do nothing.
                            isSendingMsg.value = true
                            coroutineScope.launch {
                                sendTelegramMessage(sessionManager, token, connId, dialog, msgText, isSendingMsg, selectedDialogForMsg)
                            }
                        }
                    },
                    enabled = !isSendingMsg.value,
                    colors = ButtonDefaults.buttonColors(containerColor = synapticCyan)
                ) { Text("Gönder") }
            },
            dismissButton = {
                TextButton(onClick = { selectedDialogForMsg.value = null }) { Text("İptal") }
            },
            title = { Text("Mesaj Gönder: ${dialog.name}", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Edits the shared msgText, which sendTelegramMessage reads when it builds the
                    // request.
                    OutlinedTextField(
                        value = msgText.value,
                        onValueChange = { msgText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Mesajınız") }
                    )
                }
            },
            containerColor = synapticSurface
        )
    }
}

/**
 * Reads the token and server URL at call time and returns early without a token. It clears the
 * loading flag whatever the outcome; on failure the previous list is kept.
 */
private fun loadConnections(
    sessionManager: SessionManager,
    coroutineScope: CoroutineScope,
    isLoadingConnections: MutableState<Boolean>,
    telegramConnections: MutableState<List<TelegramConnection>>,
    selectedConnectionId: MutableState<String?>
) {
    val token = sessionManager.token ?: return
    val url = sessionManager.serverUrl
    isLoadingConnections.value = true
    coroutineScope.launch {
        val result = ApiClient.fetchTelegramConnections(url, token)
        isLoadingConnections.value = false
        result.onSuccess { conns ->
            telegramConnections.value = conns
            // The first connection is picked only when nothing is selected. For example, with [a,
            // b] and no selection, a is chosen; with b already selected, b stays.
            if (conns.isNotEmpty() && selectedConnectionId.value == null) {
                selectedConnectionId.value = conns.first().id
            }
        }
    }
}

/**
 * Works like loadConnections but for one connection's dialogs. On failure the old dialogs stay on
 * screen.
 */
private fun loadDialogs(
    sessionManager: SessionManager,
    coroutineScope: CoroutineScope,
    isLoadingDialogs: MutableState<Boolean>,
    activeDialogs: MutableState<List<TelegramDialog>>,
    connId: String
) {
    val token = sessionManager.token ?: return
    val url = sessionManager.serverUrl
    isLoadingDialogs.value = true
    coroutineScope.launch {
        val result = ApiClient.fetchTelegramDialogs(url, token, connId)
        // Cleared before the result is checked, so the spinner also stops after a failed fetch.
        isLoadingDialogs.value = false
        result.onSuccess { dialogs ->
            activeDialogs.value = dialogs
        }
    }
}

/**
 * Sends msgText to the dialog's chat; on success the text is cleared and the send dialog closes,
 * on failure both stay so that the user can send again.
 */
private suspend fun sendTelegramMessage(
    sessionManager: SessionManager,
    token: String,
    connId: String,
    dialog: TelegramDialog,
    msgText: MutableState<String>,
    isSendingMsg: MutableState<Boolean>,
    selectedDialogForMsg: MutableState<TelegramDialog?>
) {
    // The text is read when sending starts; the dialog's id, which is also its list key, serves as
    // the chat id.
    val request = TelegramSendRequest(chatId = dialog.id, message = msgText.value)
    val result = ApiClient.sendTelegramMessage(sessionManager.serverUrl, token, connId, request)
    // Reset before the result is checked, so the button is enabled again after a failure.
    isSendingMsg.value = false
    result.onSuccess {
        msgText.value = ""
        selectedDialogForMsg.value = null
    }
}
