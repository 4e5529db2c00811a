/*
 * Serializable Telegram dialog summary; absent fields take defaults, unreadCount zero and
 * lastMessage null.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TelegramDialog(
    val id: String = "",
    val name: String = "",
    val unreadCount: Int = 0,
    val lastMessage: String? = null
)
