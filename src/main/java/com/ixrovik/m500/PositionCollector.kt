/*
 * Flow collector that hands each player position to the activity's renderPosition and does nothing
 * else.
 */
package com.ixrovik.m500

import com.ixrovik.m500.player.PlayerState

import kotlinx.coroutines.flow.FlowCollector

internal class PositionCollector(private val activity: PlayerActivity) : FlowCollector<PlayerState.Position> {
    override suspend fun emit(value: PlayerState.Position) {
        activity.renderPosition(value)
    }
}
