package com.b3.integrity.core

data class CheckResult(
    val id: String,
    val title: String,
    val category: CheckCategory,
    val explanation: String,
    val findings: List<Finding>,
    val error: String? = null,
) {
    /** Most severe status among findings (WARN on error, INFO if none). */
    val worst: Severity get() = when {
        // An error outranks any findings, and an empty list yields INFO.
        error != null -> Severity.WARN
        findings.isEmpty() -> Severity.INFO
        else -> findings.maxBy { it.status.ordinal }.status
    }
}
