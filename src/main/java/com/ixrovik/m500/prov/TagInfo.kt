package com.ixrovik.m500.prov

/** A listed tag: its sample span, optional frequency band and text. */
data class TagInfo(
    val uuid: String,
    val stream: String,
    val t0Sample: Long,
    val t1Sample: Long,
    val sampleRate: Int,
    val bandLoHz: Double?,
    val bandHiHz: Double?,
    val text: String,
    val createdUtcMs: Long,
)
