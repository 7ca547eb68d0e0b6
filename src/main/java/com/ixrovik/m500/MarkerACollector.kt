/*
 * Runs marker A's position, or null, through displayFractionOrNull and stores the result as the
 * overview's markerA.
 */
package com.ixrovik.m500

import kotlinx.coroutines.flow.FlowCollector

internal class MarkerACollector(private val activity: PlayerActivity) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        activity.overview.markerA = activity.displayFractionOrNull(value)
    }
}
