/*
 * Runs marker B's position, or null, through displayFractionOrNull and stores the result as the
 * overview's markerB.
 */
package com.ixrovik.m500

import kotlinx.coroutines.flow.FlowCollector

internal class MarkerBCollector(private val activity: PlayerActivity) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        activity.overview.markerB = activity.displayFractionOrNull(value)
    }
}
