/*
 * Holds three serializable float levels, each defaulting to 50 when omitted.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Neurotransmitters(
    val dopamine: Float = 50f,
    val serotonin: Float = 50f,
    val noradrenaline: Float = 50f
)
