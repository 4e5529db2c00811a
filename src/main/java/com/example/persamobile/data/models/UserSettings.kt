/*
 * Carries a user's account, preference and markdown-text settings as one serializable record.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

/**
 * All fields default to null, so decoding accepts input that omits any key.
 */
@Serializable
data class UserSettings(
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
)
