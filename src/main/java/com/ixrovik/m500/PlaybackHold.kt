/*
 * Shared state between PlayerActivity and PlaybackHoldService: the engine that the service's
 * notification buttons act on, whether playback is held while the player is away, a generation
 * counter so that a stale service instance does not clear a newer hold, and the notification title.
 */
package com.ixrovik.m500

import com.ixrovik.m500.player.PlaybackControl

object PlaybackHold {
    @Volatile var controller: PlaybackControl? = null
    @Volatile var active: Boolean = false
    @Volatile var generation: Long = 0L
    @Volatile var title: String? = null
}
