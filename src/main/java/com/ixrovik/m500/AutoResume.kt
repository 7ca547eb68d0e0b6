package com.ixrovik.m500

/**
 * Deterministic, pure core of the unattended-session auto-resume policy.
 */
object AutoResume {

    /**
     * A stop may resume only within this window of the moment the stream stopped.
     */
    const val WINDOW_MS = 600_000L

    /**
     * True when [cause] is "detach" or "lost", the stop time is known, and no more than
     * [WINDOW_MS] has passed since the stop.
     */
    fun shouldResume(
        cause: String?,
        stopWallMs: Long,
        nowWallMs: Long,
    ): Boolean = (cause == "detach" || cause == "lost") &&
        stopWallMs > 0L &&
        nowWallMs - stopWallMs in 0L..WINDOW_MS
}
