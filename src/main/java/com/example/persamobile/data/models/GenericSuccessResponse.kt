/*
 * Success flag and optional message; when absent during decoding, success reads false and message
 * null.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

@Serializable
data class GenericSuccessResponse(
    val success: Boolean = false,
    val message: String? = null
)
