/*
 * Serializable task-creation payload; title alone has no default, so decoding fails without it.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TaskCreateRequest(
    val title: String,
    val description: String = "",
    val assignedSoulId: String? = null
)
