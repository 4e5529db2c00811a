/*
 * Serializable reply model carrying a token, user profile, display settings and Markdown text
 * fields, plus an error string.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so a payload that omits any key still decodes instead of failing
 * on a missing field.
 */
@Serializable
data class LoginResponse(
    val token: String? = null,
    val username: String? = null,
    val role: String? = null,
    val displayName: String? = null,
    val language: String? = null,
    val hapticFeedback: Boolean? = null,
    val themeMode: String? = null,
    val appVersion: String? = null,
    val soulMd: String? = null,
    val identityMd: String? = null,
    val styleMd: String? = null,
    val error: String? = null
)
