/*
 * Copies each emitted scan progress value straight into the scanProgress of the activity's
 * overview.
 */
package com.ixrovik.m500

import kotlinx.coroutines.flow.FlowCollector

internal class ScanProgressCollector(private val activity: PlayerActivity) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        activity.overview.scanProgress = value
    }
}
