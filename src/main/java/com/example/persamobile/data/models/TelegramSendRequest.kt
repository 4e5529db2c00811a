/*
 * Pairs a chat identifier with message text as a serializable value.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TelegramSendRequest(
    val chatId: String,
    val message: String
)
