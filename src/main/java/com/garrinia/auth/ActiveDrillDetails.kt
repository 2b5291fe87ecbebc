/*
 * Holds one drill's id, name and activation time string.
 */
package com.garrinia.auth

data class ActiveDrillDetails(
    val id: Int,
    val name: String,
    val activatedAt: String
)
