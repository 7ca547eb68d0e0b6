/*
 * Picks a stall-recovery action from only the round number and device visibility, holding no
 * state, so the caller counts rounds and asks once per declared stall.
 */
package com.ixrovik.m500

/**
 * Pure policy for streaming-stall recovery.
 *
 * This policy maps the recovery action to the round count (1-indexed):
 *   1       → setStreamMode(false) + setStreamMode(true), keep handle.
 *   2–3     → close() + reopen.
 *   4+      → give up; treat like NO_DEVICE.
 *
 * If [deviceEnumerated] is false the policy returns GIVE_UP immediately.
 */
object StallPolicy {

    /** Consecutive timeouts in a single round before a stall is declared. */
    const val CONSECUTIVE_TIMEOUTS_PER_ROUND = 3

    /** Reconnect rounds before the session declares itself dead. */
    const val MAX_ROUNDS = 3

    enum class Action { RETRY_STREAM_ON, REOPEN, GIVE_UP }

    /**
     * @param round 1-indexed reconnect-round number.
     * @param deviceEnumerated whether the device is reachable in the USB list.
     */
    fun actionFor(round: Int, deviceEnumerated: Boolean): Action = when {
        // Checked first, so a vanished device gives up even in round 1.
        !deviceEnumerated -> Action.GIVE_UP
        // Round 0 or a negative round also retries the stream.
        round <= 1 -> Action.RETRY_STREAM_ON
        round <= MAX_ROUNDS -> Action.REOPEN
        else -> Action.GIVE_UP
    }
}
