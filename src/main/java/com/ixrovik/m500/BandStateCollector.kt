/*
 * Ignores the emitted band value and has the activity redraw its band state through
 * renderBandState on each emission.
 */
package com.ixrovik.m500

import com.ixrovik.m500.player.PlayerState

import kotlinx.coroutines.flow.FlowCollector

internal class BandStateCollector(private val activity: PlayerActivity) : FlowCollector<PlayerState.Band?> {
    override suspend fun emit(value: PlayerState.Band?) {
        activity.renderBandState()
    }
}
