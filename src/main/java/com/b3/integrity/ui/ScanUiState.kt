/*
 * Immutable scan snapshot for the UI: counters, current check title and results, with progress and
 * severity tallies derived on read.
 */
package com.b3.integrity.ui

import com.b3.integrity.core.CheckRegistry
import com.b3.integrity.core.CheckResult
import com.b3.integrity.core.Severity

data class ScanUiState(
    val started: Boolean = false,
    val running: Boolean = false,
    val total: Int = CheckRegistry.all.size,
    val completed: Int = 0,
    val currentTitle: String? = null,
    val results: List<CheckResult> = emptyList(),
) {
    /**
     * For example, 3 of 12 done gives 0.25; a zero total yields 0 instead of dividing by zero.
     */
    val progress: Float get() = if (total == 0) 0f else completed.toFloat() / total
    val failCount get() = results.count { it.worst == Severity.FAIL }
    val warnCount get() = results.count { it.worst == Severity.WARN }
    val passCount get() = results.count { it.worst == Severity.PASS }
}
