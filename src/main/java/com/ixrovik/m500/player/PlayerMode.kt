package com.ixrovik.m500.player

/**
 * Output mode. EXPANSION resamples the file directly; HETERODYNE mixes down,
 * decimates and then resamples.
 */
enum class PlayerMode { EXPANSION, HETERODYNE }
