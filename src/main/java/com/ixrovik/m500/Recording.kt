/*
 * Immutable record of one stored recording, which may carry a paired microphone recording, itself
 * a Recording, as micSibling.
 */
package com.ixrovik.m500

import android.net.Uri

data class Recording(
    val uri: Uri,
    val id: Long,
    val displayName: String,
    val dateAddedSec: Long,
    val dateModifiedSec: Long,
    val sizeBytes: Long,
    val durationMsHint: Long,
    val isOwn: Boolean,
    val micSibling: Recording? = null,
    val isMic: Boolean = false
)
