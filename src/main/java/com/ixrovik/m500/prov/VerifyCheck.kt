/*
 * Holds one named verification check, whether it passed, and its detail text.
 */
package com.ixrovik.m500.prov

data class VerifyCheck(val name: String, val passed: Boolean, val detail: String)
