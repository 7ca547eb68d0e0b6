/*
 * Mirrors each heterodyne frequency in Hz into the activity's readout text and overview, and
 * refreshes the speed hint only at divisor 1.
 */
package com.ixrovik.m500

import com.ixrovik.m500.player.PlayerState

import java.util.Locale

import kotlinx.coroutines.flow.FlowCollector

internal class HeterodyneCollector(private val activity: PlayerActivity) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Hz becomes kHz with one decimal, so 42500 shows "42.5 kHz"; Locale.US forces a dot
        // separator.
        activity.hetReadout.text = "%.1f kHz".format(Locale.US, value / 1000f)
        activity.overview.heterodyneFreqHz = value
        // Re-evaluate the speed hint when the speed divisor is 1.
        if (PlayerState.speedDivisor.value == 1) activity.updateSpeedHint()
    }
}
