/*
 * Pairs a student id with a point id and a numeric drill id.
 */
package com.garrinia.auth

data class CheckpointAction(val studentId: String, val pointId: String, val drillId: Long)
