package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

/**
 * One line of a soul's chat history; role "user" is the person, any other role the soul.
 */
@Serializable
data class ChatMessage(
    val role: String = "",
    val content: String = "",
    val timestamp: String = ""
)
