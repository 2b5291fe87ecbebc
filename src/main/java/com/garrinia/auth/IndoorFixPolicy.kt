/*
 * Judges elapsed-time readings in milliseconds: a reading is fresh when it is positive, not in the
 * future and at most 45 s old. A new batch must also be newer than the previous one.
 */
package com.garrinia.auth

object IndoorFixPolicy {
    const val MAX_AGE_MS = 45_000L
    const val SCAN_INTERVAL_MS = 35_000L
    fun isFresh(measuredAtMs: Long, nowMs: Long): Boolean =
        measuredAtMs > 0 && nowMs >= measuredAtMs && nowMs - measuredAtMs <= MAX_AGE_MS

    fun isNewBatch(measuredAtMs: Long, previousMs: Long, nowMs: Long): Boolean =
        measuredAtMs > previousMs && isFresh(measuredAtMs, nowMs)
}
