/*
 * Roster snapshot for peer reporting: drill, points, students, photo availability.
 */
package com.garrinia.auth

data class PeerRoster(val activeDrill: ActiveDrillDetails?, val points: List<CheckpointPoint>, val students: List<PeerStudent>, val photoVerificationAvailable: Boolean = false)
