/*
 * A serializable record keyed by id, with metadata and optional avatar, protocol, three float
 * levels, synaptic config and greeting.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

/**
 * When decoding, only id is required; any missing field takes its default.
 */
@Serializable
data class SoulPackage(
    val id: String,
    val metadata: SoulMetadata = SoulMetadata(),
    val avatarUrl: String? = null,
    val cognitiveProtocol: String? = null,
    val dopamine: Float? = null,
    val serotonin: Float? = null,
    val noradrenaline: Float? = null,
    val synapticConfig: SynapticConfig? = null,
    val oneOnOneGreeting: String? = null
)
