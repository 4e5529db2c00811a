/*
 * Serializable radio channel entry whose missing fields decode as empty strings or null.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

@Serializable
data class RadioChannelItem(
    val id: String = "",
    val name: String = "",
    val description: String? = null
)
