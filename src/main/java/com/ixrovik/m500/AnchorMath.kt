package com.ixrovik.m500

import com.ixrovik.m500.prov.ProvenanceJson

/**
 * Pure helpers for the phone-clock/stream-position sync anchors, sampled as
 * (elapsedRealtimeNanos, streamPos).
 */
internal object AnchorMath {

    /**
     * Re-base an anchor list after the first [mark] bytes of the recording are dropped:
     * anchors before [mark] are dropped, the rest keep their clock value and get their
     * stream position shifted down by [mark]. An anchor exactly on [mark] is kept with a
     * streamPos of 0.
     */
    fun slice(
        anchors: List<ProvenanceJson.SyncAnchor>,
        mark: Long,
    ): List<ProvenanceJson.SyncAnchor> = anchors
        .filter { it.streamPos >= mark }
        .map { ProvenanceJson.SyncAnchor(it.elapsedRealtimeNs, it.streamPos - mark) }
}
