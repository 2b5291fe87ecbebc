/*
 * Names one evacuation point by id and name.
 */
package com.garrinia.auth

data class CheckpointPoint(val id: String, val name: String)
