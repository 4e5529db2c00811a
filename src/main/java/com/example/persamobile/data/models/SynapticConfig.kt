/*
 * Serializable wrapper whose optional current field defaults to null when absent from input.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SynapticConfig(
    val current: SynapticCurrent? = null
)
