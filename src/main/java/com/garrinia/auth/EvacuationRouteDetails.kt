/*
 * Route from origin to destination, with total distance, path nodes and instruction steps.
 */
package com.garrinia.auth

data class EvacuationRouteDetails(
    val origin: String,
    val destination: String,
    val totalDistance: Double,
    val path: List<NodeDetails>,
    val instructions: List<InstructionStep>,
)
