/*
 * One map node on a route: its id, name, building, floor and plan position.
 */
package com.garrinia.auth

data class NodeDetails(val id: String, val name: String, val building: String, val floor: Int, val x: Double, val y: Double)
