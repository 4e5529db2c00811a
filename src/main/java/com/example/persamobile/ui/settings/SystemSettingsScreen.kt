/*
 * Renders a settings screen that shows session details and lets the user tune a model name and
 * three sampling parameters, then end the session. Each control starts from a value read once from
 * SessionManager and held in local Compose state. Every edit updates that state and calls the
 * matching SessionManager setter straight away, so there is no separate save step. The logout
 * button clears the session and then hands control to the caller through onLogout.
 */
package com.example.persamobile.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.persamobile.data.SessionManager
import com.example.persamobile.theme.synapticBackground
import com.example.persamobile.theme.synapticCardBorder
import com.example.persamobile.theme.synapticCyan
import com.example.persamobile.theme.synapticRed
import com.example.persamobile.theme.synapticSurface
import com.example.persamobile.theme.synapticSurfaceVariant
import com.example.persamobile.theme.synapticTextSecondary

/**
 * Reads and writes go only through the given sessionManager, and onLogout is the caller's hook for
 * what happens after the session is cleared.
 */
@Composable
fun SystemSettingsScreen(
    sessionManager: SessionManager,
    onLogout: () -> Unit
) {
    // remember has no keys, so these four getters run only when the screen first enters
    // composition. A change made to SessionManager elsewhere while the screen is shown is not
    // reflected until the screen is composed again from scratch.
    var model by remember { mutableStateOf(sessionManager.getSelectedModel()) }
    var temperature by remember { mutableStateOf(sessionManager.getTemperature()) }
    // Max tokens is stored as an Int but held here as a Float because Slider works only with Float
    // values. It is converted back with toInt() when written.
    var maxTokens by remember { mutableStateOf(sessionManager.getMaxTokens().toFloat()) }
    var topP by remember { mutableStateOf(sessionManager.getTopP()) }

    // fillMaxSize plus the weighted Spacer further down pins the logout button to the bottom of
    // the screen. This Column has no scroll modifier, so on a short screen the lower content can
    // be cut off.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(synapticBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "⚙️ Sistem & Model Ayarları",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Kullanıcı Bilgileri Card
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, synapticCardBorder, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = synapticSurface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "Oturum Bilgileri",
                    color = synapticCyan,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                // getUsername() can return null, and in that case the fixed text "Bilinmiyor" is
                // shown instead.
                Text(
                    text = "Kullanıcı: " + (sessionManager.getUsername() ?: "Bilinmiyor"),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // A null role is displayed as "Admin". This only affects the label and does not
                // change what is stored in the session.
                Text(
                    text = "Rol: " + (sessionManager.getUserRole() ?: "Admin"),
                    color = synapticTextSecondary,
                    fontSize = 12.sp
                )
                Text(
                    text = "Sunucu: " + sessionManager.getServerUrl(),
                    color = synapticTextSecondary,
                    fontSize = 12.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Model Ayarları Card
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, synapticCardBorder, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = synapticSurface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "LLM Çıkarım Parametreleri",
                    color = synapticCyan,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The setter is called on every keystroke, not when the field loses focus. Typing
                // "abc" therefore stores "a", then "ab", then "abc", and clearing the field stores
                // an empty model name.
                OutlinedTextField(
                    value = model,
                    onValueChange = {
                        model = it
                        sessionManager.setSelectedModel(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Yerel Model Adı") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = synapticCyan,
                        unfocusedBorderColor = synapticSurfaceVariant
                    )
                )
                Spacer(modifier = Modifier.height(12.dp))
                // String.format uses the default locale. Under a locale with a decimal comma, 0.7
                // is shown as "0,70".
                Text(
                    text = "Sıcaklık (Temperature): %.2f".format(temperature),
                    color = Color.White,
                    fontSize = 13.sp
                )
                // The slider has no steps, so it is continuous and any Float from 0.0 to 1.5 can
                // be stored. Every drag frame triggers a setTemperature call, not just the final
                // position.
                Slider(
                    value = temperature,
                    onValueChange = {
                        temperature = it
                        sessionManager.setTemperature(it)
                    },
                    valueRange = 0.0f..1.5f,
                    colors = SliderDefaults.colors(
                        thumbColor = synapticCyan,
                        activeTrackColor = synapticCyan
                    )
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Maksimum Token: ${maxTokens.toInt()}",
                    color = Color.White,
                    fontSize = 13.sp
                )
                // toInt() truncates rather than rounds. A drag to 1023.9 both displays and stores
                // 1023, and the ends of the slider give exactly 256 and 4096.
                Slider(
                    value = maxTokens,
                    onValueChange = {
                        maxTokens = it
                        sessionManager.setMaxTokens(it.toInt())
                    },
                    valueRange = 256f..4096f,
                    colors = SliderDefaults.colors(
                        thumbColor = synapticCyan,
                        activeTrackColor = synapticCyan
                    )
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Top-P: %.2f".format(topP),
                    color = Color.White,
                    fontSize = 13.sp
                )
                // The lower bound is 0.1 rather than 0, so the slider itself can never produce a
                // Top-P of zero. As with the other sliders, every change is written immediately.
                Slider(
                    value = topP,
                    onValueChange = {
                        topP = it
                        sessionManager.setTopP(it)
                    },
                    valueRange = 0.1f..1.0f,
                    colors = SliderDefaults.colors(
                        thumbColor = synapticCyan,
                        activeTrackColor = synapticCyan
                    )
                )
            }
        }

        // Inside the Column, weight(1f) makes this Spacer take all the remaining height, which
        // pushes the button below it to the bottom edge.
        Spacer(modifier = Modifier.weight(1f))

        // Uygulamadan Çıkış Yap/Oturumu Sonlandır
        Button(
            onClick = {
                sessionManager.clearSession()
                onLogout()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0x30FF4646),
                contentColor = synapticRed
            ),
            border = BorderStroke(1.dp, synapticRed)
        ) {
            // The button's click handler calls clearSession() before onLogout(). This order means
            // the session is already cleared by the time the caller's callback runs.
            Text("Oturumu Sonlandır ve Güvenli Çıkış", fontWeight = FontWeight.Bold)
        }
    }
}
