package com.b3.integrity.core

/**
 * By default detail, recommendation and guide are null and apps is empty.
 */
data class Finding(
    val status: Severity,
    val summary: String,
    val detail: String? = null,
    val recommendation: String? = null,
    /** Packages this finding concerns. */
    val apps: List<String> = emptyList(),
    /** Guide for this threat, if any. */
    val guide: Guide? = null,
)
