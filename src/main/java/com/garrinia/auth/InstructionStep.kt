/*
 * One walking instruction of a route, numbered, with its distance.
 */
package com.garrinia.auth

data class InstructionStep(val step: Int, val instruction: String, val distance: Double)
