/*
 * Shows the login form and turns a button press into one login request. The three fields are local
 * Compose state; pressing the button checks them, disables itself by setting isLoading, and
 * launches ApiClient.login in the screen's coroutine scope. A success carrying a token writes
 * address, token, username and role to sessionManager and only then calls onLoginSuccess; a
 * success without a token, or any failure, leaves the session untouched and shows a message under
 * the fields instead.
 */
package com.example.persamobile.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.persamobile.data.SessionManager
import com.example.persamobile.data.api.ApiClient
import com.example.persamobile.theme.synapticBackground
import com.example.persamobile.theme.synapticCardBorder
import com.example.persamobile.theme.synapticCyan
import com.example.persamobile.theme.synapticRed
import com.example.persamobile.theme.synapticSurface
import com.example.persamobile.theme.synapticSurfaceVariant
import com.example.persamobile.theme.synapticTextSecondary

import kotlinx.coroutines.launch

/**
 * Asks for the server address, username and password; a successful login stores the session in
 * sessionManager before onLoginSuccess is called.
 */
@Composable
fun LoginScreen(
    sessionManager: SessionManager,
    onLoginSuccess: () -> Unit
) {
    // Prefilled from the stored address, so after a logout the last server used is offered again,
    // or the default if none was ever saved.
    var serverUrl by remember { mutableStateOf(sessionManager.getServerUrl()) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // isLoading both disables the button and swaps its label for a spinner, so a second press
    // cannot start another request while one is running.
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // One set of colours for all three fields, keeping typed text white and marking the focused
    // border in cyan against the dark card.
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
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Logo Box
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(synapticCyan),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "P", color = synapticBackground, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(text = "PERSA MOBILE", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text(text = "Sunucuya bağlanmak için giriş yapın", color = synapticTextSecondary, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(24.dp))

        // Giriş Kartı
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, synapticCardBorder, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = synapticSurface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                OutlinedTextField(
                    value = serverUrl,
                    onValueChange = { serverUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Sunucu Adresi") },
                    singleLine = true,
                    colors = fieldColors
                )
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Kullanıcı Adı") },
                    singleLine = true,
                    colors = fieldColors
                )
                Spacer(modifier = Modifier.height(8.dp))
                // PasswordVisualTransformation only masks what is drawn; password itself holds the
                // plain text that is sent.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Şifre") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    colors = fieldColors
                )

                // The spacer sits inside let so no gap is left when there is no error.
                errorMessage?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = it, color = synapticRed, fontSize = 13.sp)
                }

                Spacer(modifier = Modifier.height(16.dp))
                // The address and username are trimmed before the check but the password is not,
                // so a password of spaces passes and is sent as typed, while an address of only
                // spaces is rejected.
                Button(
                    onClick = {
                        val url = serverUrl.trim()
                        val user = username.trim()
                        if (url.isEmpty() || user.isEmpty() || password.isEmpty()) {
                            errorMessage = "Lütfen sunucu adresi, kullanıcı adı ve şifreyi girin."
                            // Returning here leaves isLoading false, so the button stays enabled
                            // for another try.
                            return@Button
                        }
                        isLoading = true
                        errorMessage = null
                        coroutineScope.launch {
                            // The call suspends while ApiClient works on the IO dispatcher and
                            // resumes here on the main thread, so the state writes below happen
                            // where Compose reads them; if the screen leaves composition, the
                            // scope and this job are cancelled.
                            val result = ApiClient.login(url, user, password)
                            // Cleared before the result is inspected, so the button comes back
                            // whatever the outcome.
                            isLoading = false
                            result.onSuccess { response ->
                                val token = response.token
                                // A 2xx answer can still lack a token; the server's own error text
                                // is then shown, or a generic message if it gave none.
                                if (token == null) {
                                    errorMessage = response.error ?: "Giriş başarısız"
                                } else {
                                    // The address is saved only here, trimmed, so an address that
                                    // never led to a successful login is not remembered.
                                    sessionManager.setServerUrl(url)
                                    sessionManager.setToken(token)
                                    // Falls back to the name typed in the form when the server
                                    // does not send one back.
                                    sessionManager.setUsername(response.username ?: user)
                                    sessionManager.setUserRole(response.role)
                                    // apply has already updated the in-memory preferences, so
                                    // whatever onLoginSuccess shows next reads the new token
                                    // straight away.
                                    onLoginSuccess()
                                }
                            }.onFailure {
                                // The message is the server's "error" or "message" text, "HTTP
                                // <code>" when it gave neither, or the connection's own exception
                                // text when the server could not be reached.
                                errorMessage = it.localizedMessage ?: "Sunucuya bağlanılamadı"
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !isLoading,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = synapticCyan,
                        contentColor = synapticBackground
                    )
                ) {
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = synapticBackground, strokeWidth = 2.dp)
                    } else {
                        Text("Giriş Yap", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
