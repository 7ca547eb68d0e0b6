/*
 * Carries a mutation that needs the user's consent (a RecoverableSecurityException's
 * IntentSender) across the consent round trip: the caller stores its retry in pending, launches
 * the request with REQ_CONSENT, and the activity's onActivityResult hands the result code here.
 */
package com.ixrovik.m500

import android.app.Activity

object NoteConsentBridge {
    var pending: (() -> Unit)? = null

    /** Runs the stored retry when consent was given, then forgets it either way. */
    fun onResult(resultCode: Int) {
        val retry = pending
        pending = null
        if (resultCode == Activity.RESULT_OK) retry?.invoke()
    }
}
