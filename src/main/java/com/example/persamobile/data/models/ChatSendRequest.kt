/*
 * Serializable chat request where only content is required; role, timestamp, model and sampling
 * settings fall back to defaults when omitted.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendRequest(
    val role: String = "user",
    val content: String,
    val timestamp: String = "",
    val model: String = "sample-org/Gemma-4-E4B-it",
    val temperature: Float = 0.7f,
    val maxTokens: Int = 1024,
    val topP: Float = 0.9f
)
