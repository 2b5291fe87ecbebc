/*
 * Describes one student at a checkpoint; only id, name and inClass are always present.
 */
package com.garrinia.auth

data class CheckpointStudent(
    val id: String,
    val name: String,
    val inClass: Boolean,
    val checkpointName: String?,
    val verifiedAt: String?,
    val verifiedBy: String?,
    val safeAt: String?,
    val reportedPoint: String?,
)
