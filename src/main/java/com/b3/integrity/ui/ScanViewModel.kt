/*
 * Scans with a ScanEngine built from CheckRegistry.all and publishes progress as a read-only
 * StateFlow. startScan resets state, then collects engine events in viewModelScope, folding each
 * into the current state with reduce.
 */
package com.b3.integrity.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.b3.integrity.core.CheckRegistry
import com.b3.integrity.core.ScanEngine
import com.b3.integrity.core.ScanEvent
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ScanViewModel(app: Application) : AndroidViewModel(app) {

    private val engine = ScanEngine(CheckRegistry.all)
    private val _state = MutableStateFlow(ScanUiState())
    val state: StateFlow<ScanUiState> = _state.asStateFlow()

    fun startScan() {
        // Without this guard, two collectors would interleave events into one state.
        if (_state.value.running) return
        // Setting running before the launch makes an immediate second call return early.
        _state.value = ScanUiState(started = true, running = true)
        viewModelScope.launch {
            // For example, Completed with index 2 sets completed to 3 and appends its result.
            engine.run(getApplication()).collect { event ->
                _state.value = reduce(_state.value, event)
            }
        }
    }

    /** Runs the scan again if one has already run and finished. */
    fun relocalizeIfScanned() {
        if (_state.value.started && !_state.value.running) startScan()
    }

    /** Pure reduce (ScanEvent → ScanUiState). */
    internal fun reduce(s: ScanUiState, e: ScanEvent): ScanUiState = when (e) {
        is ScanEvent.Started ->
            s.copy(running = true, total = e.total, completed = 0, results = emptyList())
        is ScanEvent.Running ->
            s.copy(currentTitle = e.check.title)
        is ScanEvent.Completed ->
            s.copy(completed = e.index + 1, results = s.results + e.result)
        // Clearing running lets a later startScan or relocalizeIfScanned proceed, while completed
        // and results stay.
        ScanEvent.Finished ->
            s.copy(running = false, currentTitle = null)
    }
}
