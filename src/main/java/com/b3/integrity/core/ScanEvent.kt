/*
 * Events a scan emits in order: Started with the check count, Running and Completed for each
 * zero-based index, and then Finished.
 */
package com.b3.integrity.core

/**
 * Progress events emitted by [ScanEngine.run].
 */
sealed interface ScanEvent {
    data class Started(val total: Int) : ScanEvent
    data class Running(val index: Int, val check: Check) : ScanEvent
    data class Completed(val index: Int, val result: CheckResult) : ScanEvent
    data object Finished : ScanEvent
}
