/*
 * Loads soul packages from the server when the screen first enters composition, keeps them in
 * remembered state, and filters them by the search text on every recomposition. The screen shows
 * one of four states: a spinner, an error with a retry button, an empty-result message, or a lazy
 * list of cards. loadSouls is the single loader used by both the initial effect and the retry
 * button, and it writes the loading, error and list states that SoulsScreen reads. SoulCardItem
 * draws one package, falling back to default values where fields are absent.
 */
package com.example.persamobile.ui.souls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.persamobile.data.SessionManager
import com.example.persamobile.data.api.ApiClient
import com.example.persamobile.data.models.SoulPackage
import com.example.persamobile.theme.synapticBackground
import com.example.persamobile.theme.synapticCardBorder
import com.example.persamobile.theme.synapticCyan
import com.example.persamobile.theme.synapticGreen
import com.example.persamobile.theme.synapticPurple
import com.example.persamobile.theme.synapticRed
import com.example.persamobile.theme.synapticSurface
import com.example.persamobile.theme.synapticSurfaceVariant
import com.example.persamobile.theme.synapticTextSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SoulsScreen(
    sessionManager: SessionManager,
    onSelectSoul: (SoulPackage) -> Unit
) {
    // Delegated state, so each keystroke triggers a recomposition that re-runs the filter below.
    var searchQuery by remember { mutableStateOf("") }
    // Kept as MutableState objects rather than delegates so loadSouls can write them from inside
    // its coroutine.
    val soulsList = remember { mutableStateOf<List<SoulPackage>>(emptyList()) }
    // Starts true so the first frame shows the spinner before any fetch result arrives.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Scope is tied to this composition, so a fetch still running is cancelled when the screen
    // leaves.
    val coroutineScope = rememberCoroutineScope()

    // İlk yüklemede ruhları/ajanları sunucudan çek
    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition, not on recomposition. The fetch
        // itself is launched in coroutineScope, not in this effect's own scope.
        loadSouls(sessionManager, coroutineScope, isLoading, errorMessage, soulsList)
    }

    // Case-insensitive substring match on displayName, name or description. An empty query matches
    // every soul because contains("") is true. A null description gives null, and null == true is
    // false, so that field then never matches.
    val filteredSouls = soulsList.value.filter {
        it.metadata.displayName.lowercase().contains(searchQuery.lowercase()) ||
                it.metadata.name.lowercase().contains(searchQuery.lowercase()) ||
                it.metadata.description?.lowercase()?.contains(searchQuery.lowercase()) == true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(synapticBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Arama Çubuğu
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Ruh veya ajan ara...") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = synapticCyan,
                unfocusedBorderColor = synapticSurfaceVariant
            ),
            shape = RoundedCornerShape(14.dp)
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Branch order sets priority: loading wins over error, error over empty, and empty over
        // the list.
        if (isLoading.value) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = synapticCyan)
            }
        } else if (errorMessage.value != null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // errorMessage is already known to be non-null here, so the elvis only
                    // satisfies the nullable type.
                    Text(text = errorMessage.value ?: "", color = synapticRed, fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Retry re-runs the loader, which sets loading back to true and clears the
                    // error, so the screen returns to the spinner.
                    Button(
                        onClick = { loadSouls(sessionManager, coroutineScope, isLoading, errorMessage, soulsList) },
                        colors = ButtonDefaults.buttonColors(containerColor = synapticCyan)
                    ) {
                        Text("Tekrar Dene")
                    }
                }
            }
        } else if (filteredSouls.isEmpty()) {
            // Reached both when the server returned no souls and when the query filters every soul
            // out.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = "Arama kriterine uygun aktif ruh/ajan bulunamadı.", color = synapticTextSecondary, fontSize = 14.sp)
            }
        } else {
            // Ruhlar Listesi
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keying by id keeps each item's identity while filtering changes the list.
                // LazyColumn requires these ids to be unique.
                items(filteredSouls, key = { it.id }) { soul ->
                    SoulCardItem(soul = soul, onClick = { onSelectSoul(soul) })
                }
            }
        }
    }
}

/**
 * Marks the screen as loading, fetches the list in the given scope, and then ends loading with
 * either a new list or an error message. The caller's state objects are the only output.
 */
private fun loadSouls(
    sessionManager: SessionManager,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    soulsList: MutableState<List<SoulPackage>>
) {
    // Without a token it returns at once and leaves all state unchanged.
    val token = sessionManager.getToken() ?: return
    val url = sessionManager.getServerUrl()

    // Set synchronously, before launch, so the UI switches to the spinner on the next frame.
    isLoading.value = true
    errorMessage.value = null

    coroutineScope.launch {
        // fetchSouls returns a Kotlin Result, which is handled by the onSuccess and onFailure
        // chain below.
        val result = ApiClient.fetchSouls(url, token)
        // Cleared before branching, so both outcomes end the loading state. On failure the
        // previous soulsList is kept, but the error branch hides it.
        isLoading.value = false
        result.onSuccess {
            soulsList.value = it
        }.onFailure {
            // Falls back to a fixed message when the exception has no localized message.
            errorMessage.value = it.localizedMessage ?: "Ajanlar yüklenirken hata oluştu"
        }
    }
}

@Composable
fun SoulCardItem(soul: SoulPackage, onClick: () -> Unit) {
    // Precedence: the package's top-level value first, then synapticConfig.current, then 0.5. With
    // dopamine null and current.dopamine 0.8, the card uses 0.8.
    val dopa = soul.dopamine ?: soul.synapticConfig?.current?.dopamine ?: 0.5f
    val sero = soul.serotonin ?: soul.synapticConfig?.current?.serotonin ?: 0.5f
    val nora = soul.noradrenaline ?: soul.synapticConfig?.current?.noradrenaline ?: 0.5f

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .border(1.dp, synapticCardBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = synapticSurface)
    ) {
        Row(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar/Harf Gösterimi
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(synapticSurfaceVariant)
                    .border(1.5.dp, synapticCyan, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The avatar shows the first character in uppercase. An empty displayName yields
                // empty text.
                Text(
                    text = soul.metadata.displayName.take(1).uppercase(),
                    color = synapticCyan,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.width(14.dp))

            // weight(1f) gives this column all the row width left after the 52dp avatar and the
            // 14dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = soul.metadata.displayName,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Kognitif protokol rozeti
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0x3000DAF8)
                    ) {
                        // The badge shows "ACTIVE" when cognitiveProtocol is null.
                        Text(
                            text = soul.cognitiveProtocol ?: "ACTIVE",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            color = synapticCyan,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Shows the description when present, otherwise the name. It is cut to one line.
                Text(
                    text = soul.metadata.description ?: soul.metadata.name,
                    color = synapticTextSecondary,
                    fontSize = 12.sp,
                    maxLines = 1
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Küçük Bio-Metrik göstergeleri
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The value is scaled to a percentage and truncated: 0.734 becomes 73.4, then
                    // 73, shown as "%73" with the sign placed before the number.
                    Text("⚡ Dop: %${(dopa * 100).toInt()}", color = synapticCyan, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Text("🧠 Sero: %${(sero * 100).toInt()}", color = synapticPurple, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Text("🔥 Nora: %${(nora * 100).toInt()}", color = synapticGreen, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
