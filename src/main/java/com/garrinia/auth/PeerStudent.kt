/*
 * Holds one peer student's id, name, sections and status, with reportedPoint null when absent.
 */
package com.garrinia.auth

data class PeerStudent(
    val id: String,
    val name: String,
    val sections: List<String>,
    val status: String,
    val reportedPoint: String?
)
