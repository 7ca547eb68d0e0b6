package com.ixrovik.m500.player

/** Output container for clip export. */
enum class ClipContainer { WAV, FLAC }
