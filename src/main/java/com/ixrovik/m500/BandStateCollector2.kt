/*
 * Discards each emitted band and triggers renderBandState, so the activity redraws band state once
 * per emission.
 */
package com.ixrovik.m500

import com.ixrovik.m500.player.PlayerState

import kotlinx.coroutines.flow.FlowCollector

internal class BandStateCollector2(private val activity: PlayerActivity) : FlowCollector<PlayerState.Band?> {
    override suspend fun emit(value: PlayerState.Band?) {
        activity.renderBandState()
    }
}
