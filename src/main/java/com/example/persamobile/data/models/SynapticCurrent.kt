/*
 * Serializable trio of Float levels; any field missing from input decodes as 0.5.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SynapticCurrent(
    val dopamine: Float = 0.5f,
    val serotonin: Float = 0.5f,
    val noradrenaline: Float = 0.5f
)
