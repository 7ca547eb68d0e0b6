package com.ixrovik.m500.player

/** Which stream(s) to play. */
enum class StreamSel { US, MIC, BOTH }
