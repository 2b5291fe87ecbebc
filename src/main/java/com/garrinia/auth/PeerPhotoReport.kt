/*
 * Reports a classmate at a point during a drill, with the photo and the reporter's consent.
 */
package com.garrinia.auth

data class PeerPhotoReport(val studentId: String, val pointId: String, val drillId: Long, val photo: String, val consent: Boolean)
