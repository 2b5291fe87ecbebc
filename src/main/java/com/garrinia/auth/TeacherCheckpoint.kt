/*
 * Teacher checkpoint view: the active drill if there is one, plus checkpoint points and students.
 */
package com.garrinia.auth

data class TeacherCheckpoint(
    val activeDrill: ActiveDrillDetails?,
    val points: List<CheckpointPoint>,
    val students: List<CheckpointStudent>
)
