/*
 * Chooses which top-level screen to draw from three pieces of remembered state: whether the user
 * is logged in, which soul (if any) is open for chat, and the active tab index. When logged out it
 * shows only the login screen. When a soul is selected, a full-screen chat replaces everything
 * else. Otherwise it draws a scaffold with a header bar, a four-item bottom navigation bar and the
 * chosen tab's content. One SessionManager made here is handed to every child screen, and children
 * change this screen only through callbacks that write that state.
 */
package com.example.persamobile.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.persamobile.data.SessionManager
import com.example.persamobile.data.models.SoulPackage
import com.example.persamobile.theme.synapticBackground
import com.example.persamobile.theme.synapticCardBorder
import com.example.persamobile.theme.synapticCyan
import com.example.persamobile.theme.synapticGreen
import com.example.persamobile.theme.synapticSurface
import com.example.persamobile.theme.synapticTextSecondary
import com.example.persamobile.ui.login.LoginScreen
import com.example.persamobile.ui.settings.SystemSettingsScreen
import com.example.persamobile.ui.souls.ChatDetailScreen
import com.example.persamobile.ui.souls.SoulsScreen
import com.example.persamobile.ui.tasks.TasksScreen
import com.example.persamobile.ui.telecom.TelegramScreen

/**
 * Each recomposition walks three checks in a fixed order and stops at the first that applies.
 * Login therefore wins over an open chat, and an open chat hides both bars and all tabs.
 */
@Composable
fun MainScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Wrapping the SessionManager in remember keeps one instance across recompositions. Without
    // it, every state change here would construct a new manager before the child screens receive
    // it.
    val sessionManager = remember { SessionManager(context) }
    // This is read from the session manager only once, on first composition. After that, only the
    // login and logout callbacks below change it.
    var isLoggedIn by remember { mutableStateOf(sessionManager.isLoggedIn()) }
    // All three remember calls run before either early return below, so this index survives while
    // the login or chat screens are shown. Closing a chat therefore lands back on the Souls tab it
    // was opened from.
    var currentTab by remember { mutableStateOf(0) } // 0: Souls, 1: Tasks, 2: Telecom, 3: System
    // Null means no chat is open. SoulsScreen sets it through onSelectSoul, and ChatDetailScreen
    // clears it through onBack.
    var selectedSoulForChat by remember { mutableStateOf<SoulPackage?>(null) }

    // Returning here skips the scaffold entirely. Because the tab state is kept, logging out from
    // the System tab (index 3) and logging in again reopens the System tab.
    if (!isLoggedIn) {
        LoginScreen(sessionManager = sessionManager, onLoginSuccess = { isLoggedIn = true })
        return
    }

    // Chat Detail screen overlay
    selectedSoulForChat?.let { soul ->
        ChatDetailScreen(soul = soul, sessionManager = sessionManager, onBack = { selectedSoulForChat = null })
        // This return stops the scaffold from also being emitted below the chat screen. Without
        // it, both would be laid out in the same parent.
        return
    }

    // The scaffold passes innerPadding sized to the top and bottom bars. The content Box applies
    // it so tab content is not drawn underneath them.
    Scaffold(
        topBar = {
            Surface(
                color = synapticSurface,
                border = BorderStroke(1.dp, synapticCardBorder)
            ) {
                // SpaceBetween pushes the logo-and-title group to the left edge and the status
                // badge to the right edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This groups the logo tile, a gap and the two stacked text lines into one
                    // left-aligned block.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Logo Box
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(synapticCyan),
                            contentAlignment = Alignment.Center
                        ) {
                            // The letter uses the screen background colour, so it reads as cut out
                            // of the cyan tile.
                            Text(
                                text = "P",
                                color = synapticBackground,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        
                        Spacer(modifier = Modifier.width(10.dp))
                        
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(
                                text = "PERSA MOBILE",
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            // Connection string indicator
                            Text(
                                text = sessionManager.getServerUrl().removePrefix("https://").removePrefix("http://"),
                                color = synapticCyan,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    
                    // Status Badge
                    Surface(
                        shape = CircleShape,
                        color = Color(0x3023D160)
                    ) {
                        // The badge is a pill made of a small dot, a gap and a label, padded
                        // inside the circular surface.
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(synapticGreen)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            // The label is the stored username when there is one; when getUsername
                            // returns null it reads "Connected". Only the text varies here, while
                            // the dot and text colours are fixed.
                            Text(
                                text = sessionManager.getUsername() ?: "Connected",
                                color = synapticGreen,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        },
        bottomBar = {
            NavigationBar(
                containerColor = synapticSurface,
                tonalElevation = 8.dp
            ) {
                // SOULS
                NavigationBarItem(
                    selected = currentTab == 0,
                    onClick = { currentTab = 0 },
                    icon = { Text("🧬", fontSize = 18.sp) },
                    label = { Text("Souls", fontSize = 11.sp, fontWeight = FontWeight.Bold) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = synapticCyan,
                        selectedTextColor = synapticCyan,
                        indicatorColor = Color(0x3000DAF8),
                        unselectedIconColor = synapticTextSecondary,
                        unselectedTextColor = synapticTextSecondary
                    )
                )
                
                // TASKS
                NavigationBarItem(
                    selected = currentTab == 1,
                    onClick = { currentTab = 1 },
                    icon = { Text("⚙️", fontSize = 18.sp) },
                    label = { Text("Tasks", fontSize = 11.sp, fontWeight = FontWeight.Bold) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = synapticCyan,
                        selectedTextColor = synapticCyan,
                        indicatorColor = Color(0x3000DAF8),
                        unselectedIconColor = synapticTextSecondary,
                        unselectedTextColor = synapticTextSecondary
                    )
                )
                
                // TELEGRAM
                NavigationBarItem(
                    selected = currentTab == 2,
                    onClick = { currentTab = 2 },
                    icon = { Text("💬", fontSize = 18.sp) },
                    label = { Text("Telegram", fontSize = 11.sp, fontWeight = FontWeight.Bold) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = synapticCyan,
                        selectedTextColor = synapticCyan,
                        indicatorColor = Color(0x3000DAF8),
                        unselectedIconColor = synapticTextSecondary,
                        unselectedTextColor = synapticTextSecondary
                    )
                )
                
                // SETTINGS
                NavigationBarItem(
                    selected = currentTab == 3,
                    onClick = { currentTab = 3 },
                    icon = { Text("⚙️", fontSize = 18.sp) },
                    label = { Text("System", fontSize = 11.sp, fontWeight = FontWeight.Bold) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = synapticCyan,
                        selectedTextColor = synapticCyan,
                        indicatorColor = Color(0x3000DAF8),
                        unselectedIconColor = synapticTextSecondary,
                        unselectedTextColor = synapticTextSecondary
                    )
                )
            }
        },
        containerColor = synapticBackground
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // The bottom navigation items set currentTab to 0, 1, 2 or 3, and each value matches
            // one branch here. The when has no else, so any other value would leave the Box empty.
            when (currentTab) {
                // Souls is the only tab given a selection callback. Choosing a soul sets
                // selectedSoulForChat, and on the next recomposition the chat screen replaces this
                // whole scaffold.
                0 -> SoulsScreen(
                    sessionManager = sessionManager,
                    onSelectSoul = { soul -> selectedSoulForChat = soul }
                )
                // Tasks gets only the shared session manager and reports nothing back to this
                // screen.
                1 -> TasksScreen(sessionManager = sessionManager)
                // Telegram, like Tasks, gets the session manager and has no callback here.
                2 -> TelegramScreen(sessionManager = sessionManager)
                // The logout callback only flips isLoggedIn; any clearing of stored session data
                // is left to the settings screen. currentTab is not reset, which is why login
                // returns to this tab.
                3 -> SystemSettingsScreen(
                    sessionManager = sessionManager,
                    onLogout = {
                        isLoggedIn = false
                    }
                )
            }
        }
    }
}
