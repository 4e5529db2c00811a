/*
 * Serializable Telegram connection record; fields absent from input take their defaults, with
 * status starting as DISCONNECTED.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TelegramConnection(
    val id: String = "",
    val phoneNumber: String = "",
    val status: String = "DISCONNECTED",
    val sessionName: String? = null
)
