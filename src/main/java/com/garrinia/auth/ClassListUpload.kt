/*
 * Wraps a list of student id strings as one upload payload.
 */
package com.garrinia.auth

data class ClassListUpload(val studentIds: List<String>)
