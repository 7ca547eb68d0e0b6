/*
 * Forwards each emitted Long, unchanged, to the activity's onClip.
 */
package com.ixrovik.m500

import kotlinx.coroutines.flow.FlowCollector

internal class ClipCollector(private val activity: PlayerActivity) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        activity.onClip(value)
    }
}
