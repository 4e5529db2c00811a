/*
 * Builds a task from a title, a description and an optional assignee and posts it with
 * ApiClient.createTask. When the screen enters composition it loads the soul list to offer as
 * assignees; choosing one stores only its id in assignedSoulId, and null stands for unassigned.
 * Pressing the button checks the title, disables itself through isSending and launches the
 * request; the outcome, the server's message with its success flag or the error text, is kept in
 * resultMessage and shown in green or red beneath the button. The form is not cleared after
 * sending, so another press sends the same task again.
 */
package com.example.persamobile.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.persamobile.data.SessionManager
import com.example.persamobile.data.api.ApiClient
import com.example.persamobile.data.models.SoulPackage
import com.example.persamobile.data.models.TaskCreateRequest
import com.example.persamobile.theme.synapticBackground
import com.example.persamobile.theme.synapticCardBorder
import com.example.persamobile.theme.synapticCyan
import com.example.persamobile.theme.synapticGreen
import com.example.persamobile.theme.synapticRed
import com.example.persamobile.theme.synapticSurface
import com.example.persamobile.theme.synapticSurfaceVariant
import com.example.persamobile.theme.synapticTextSecondary

import kotlinx.coroutines.launch

/**
 * Creates a task on the server; a soul from the server's list may be chosen as its assignee, or
 * none to leave it unassigned.
 */
@Composable
fun TasksScreen(sessionManager: SessionManager) {
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Holds an id, not a SoulPackage, so the selection is matched against soul.id on each
    // recomposition.
    var assignedSoulId by remember { mutableStateOf<String?>(null) }
    var souls by remember { mutableStateOf<List<SoulPackage>>(emptyList()) }
    var isSending by remember { mutableStateOf(false) }
    // The last outcome shown under the button: the server's message and whether it succeeded.
    var resultMessage by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Atanabilecek ruhları/ajanları sunucudan çek; a failed load leaves only "Atanmamış".
    LaunchedEffect(Unit) {
        // Without a stored token the load is skipped and only the unassigned choice appears; the
        // Unit key makes this run once each time the screen enters composition, not on every
        // recomposition.
        val token = sessionManager.getToken() ?: return@LaunchedEffect
        ApiClient.fetchSouls(sessionManager.getServerUrl(), token).onSuccess { souls = it }
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedBorderColor = synapticCyan,
        unfocusedBorderColor = synapticSurfaceVariant
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(synapticBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "📋 Görev Oluştur",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Görev Bilgileri Card
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, synapticCardBorder, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = synapticSurface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Görev Başlığı") },
                    singleLine = true,
                    colors = fieldColors
                )
                Spacer(modifier = Modifier.height(8.dp))
                // With minLines 3 and no singleLine, the field starts three lines tall, grows as
                // text is added, and Enter inserts a line break.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Açıklama") },
                    minLines = 3,
                    colors = fieldColors
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Atanacak Ruh/Ajan",
                    color = synapticCyan,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The unassigned row is always first and is selected while assignedSoulId is null,
                // which is also the starting state.
                SoulChoiceRow("Atanmamış", assignedSoulId == null) { assignedSoulId = null }
                // Rows show displayName but select by id, so two souls with the same name are
                // still told apart.
                souls.forEach { soul ->
                    SoulChoiceRow(soul.metadata.displayName, assignedSoulId == soul.id) { assignedSoulId = soul.id }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Button(
            onClick = {
                if (title.isBlank()) {
                    // isBlank rejects a title of only spaces; this check runs before the token
                    // lookup, so the message appears even without a session.
                    resultMessage = "Görev başlığı boş olamaz." to false
                    return@Button
                }
                val token = sessionManager.getToken() ?: return@Button
                val request = TaskCreateRequest(
                    title = title.trim(),
                    description = description.trim(),
                    assignedSoulId = assignedSoulId
                )
                isSending = true
                resultMessage = null
                coroutineScope.launch {
                    // The request was built before launch from the trimmed title and description,
                    // so edits made while it runs do not change what is sent.
                    val result = ApiClient.createTask(sessionManager.getServerUrl(), token, request)
                    // Reset before the result is handled so the button is enabled again after any
                    // outcome.
                    isSending = false
                    result.onSuccess {
                        // A 2xx answer can still carry success = false, whose message is then
                        // shown in red; a missing message falls back to "Görev oluşturuldu" in the
                        // colour of the server's flag.
                        resultMessage = (it.message ?: "Görev oluşturuldu") to it.success
                    }.onFailure {
                        // Covers network errors, non-2xx answers whose message is the server's own
                        // text, and bodies that fail to decode.
                        resultMessage = (it.localizedMessage ?: "Görev oluşturulamadı") to false
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = !isSending,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = synapticCyan,
                contentColor = synapticBackground
            )
        ) {
            if (isSending) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = synapticBackground, strokeWidth = 2.dp)
            } else {
                Text("Görevi Gönder", fontWeight = FontWeight.Bold)
            }
        }

        // Destructures the pair into text and success flag; null hides the line, as it does while
        // a request is running.
        resultMessage?.let { (message, success) ->
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = message, color = if (success) synapticGreen else synapticRed, fontSize = 13.sp)
        }
    }
}

/**
 * Draws one radio-style choice as text with a filled or hollow circle in front. clickable is
 * applied before padding, so the 8 dp above and below the text is part of the touch area.
 */
@Composable
private fun SoulChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = (if (selected) "● " else "○ ") + label,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 8.dp),
        color = if (selected) synapticCyan else synapticTextSecondary,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    )
}
