package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

/**
 * Metadata describing a soul: its name and display name, plus an optional
 * description and role.
 */
@Serializable
data class SoulMetadata(
    val name: String = "",
    val displayName: String = "",
    val description: String? = null,
    val role: String? = null
)
