/*
 * Serializable record of one soul's neurotransmitter readings; every field has a default, so JSON
 * missing any key still decodes.
 */
package com.example.persamobile.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SynapticLevels(
    val soulId: String = "",
    val displayName: String = "",
    val neurotransmitters: Neurotransmitters = Neurotransmitters()
)
