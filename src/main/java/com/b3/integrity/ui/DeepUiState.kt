/*
 * Immutable deep-check screen state: run flag, optional progress, source and error texts, and
 * results.
 */
package com.b3.integrity.ui

import com.b3.integrity.core.CheckResult
import com.b3.integrity.core.Severity

data class DeepUiState(
    val running: Boolean = false,
    val progress: String? = null,
    val source: String? = null,
    val results: List<CheckResult> = emptyList(),
    val error: String? = null,
) {
    /**
     * Each count rescans results on every read, matching each result's worst severity.
     */
    val failCount get() = results.count { it.worst == Severity.FAIL }
    val warnCount get() = results.count { it.worst == Severity.WARN }
    val passCount get() = results.count { it.worst == Severity.PASS }
}
