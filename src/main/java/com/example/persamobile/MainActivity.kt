package com.example.persamobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import com.example.persamobile.ui.main.MainScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate has to run first: ComponentActivity prepares its saved state and
        // lifecycle there, and setContent relies on both.
        super.onCreate(savedInstanceState)
        setContent {
            // Dark scheme: text the screens leave at its default colour (placeholders, labels,
            // dialog fields) stays readable on the dark synaptic colours.
            MaterialTheme(colorScheme = darkColorScheme()) {
                MainScreen()
            }
        }
    }
}
