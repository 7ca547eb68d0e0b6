package com.ixrovik.m500.prov

/** Verification result with its individual checks. */
data class VerifyResult(
    val ok: Boolean,
    val checks: List<VerifyCheck>,
    /** When set, the result is a "no provenance" verdict. */
    val noProvenance: Boolean = false,
)
