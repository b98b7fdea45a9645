/*
 * Runs deep scans in the background and publishes progress, results or an error through one state
 * flow. Both scan entry points go through scan. It ignores the call while a scan is running,
 * resets the state, then on the IO dispatcher refreshes the threat database and builds an
 * analyzer. It then passes the analyzer to the source-specific collector and finally replaces the
 * state with the results or an error message. Collectors report progress while they run, and that
 * changes only the progress text. Pairing runs separately and never touches the state.
 */
package com.b3.integrity.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.b3.integrity.checks.threats.ThreatDb
import com.b3.integrity.checks.threats.ThreatDbUpdater
import com.b3.integrity.core.t
import com.b3.integrity.deep.AdbLink
import com.b3.integrity.deep.AdbPairing
import com.b3.integrity.deep.BugreportSource
import com.b3.integrity.deep.ForensicAnalyzer
import com.b3.integrity.deep.ShellSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Runs deep scans (bug report or Wireless debugging) and exposes their progress and results. */
class DeepScanViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Only this class writes the state; the UI reads the read-only view below.
     */
    private val _state = MutableStateFlow(DeepUiState())
    val state: StateFlow<DeepUiState> = _state.asStateFlow()

    /**
     * The collector runs on the IO thread inside scan. Any exception it throws becomes the error
     * shown to the user.
     */
    fun analyzeBugreport(uri: Uri) = scan(source = t("Bug report", "Klaidų ataskaita")) { analyzer ->
        val app = getApplication<Application>()
        // A null stream means the file could not be opened, and the elvis operator turns that into
        // an error. The stream is closed after analysis. The analysis result says whether the
        // content was a bug report.
        val isReport = app.contentResolver.openInputStream(uri)?.use { input ->
            BugreportSource.analyze(input, analyzer) { lines ->
                progress(t("Reading bug report… $lines lines", "Skaitoma klaidų ataskaita… eilučių: $lines"))
            }
        } ?: throw IllegalStateException(t("Could not open the file.", "Nepavyko atidaryti failo."))
        // A file that opens but is not a bug report is still reported as a failure, through scan's
        // catch.
        if (!isReport) {
            throw IllegalStateException(
                t(
                    "This file is not an Android bug report. Pick the bugreport-….zip the system created.",
                    "Šis failas nėra „Android“ klaidų ataskaita. Pasirinkite sistemos sukurtą bugreport-….zip."
                )
            )
        }
    }

    /**
     * Scans over a Wireless debugging (adb) connection, connecting first if needed, and
     * optionally turns Wireless debugging off afterwards.
     */
    fun scanOverAdb(turnOffAfter: Boolean) = scan(
        source = t("Direct scan (Wireless debugging)", "Tiesioginė patikra (belaidis derinimas)")
    ) { analyzer ->
        val app = getApplication<Application>()
        val link = AdbLink.get(app)
        progress(t("Connecting to Wireless debugging…", "Jungiamasi prie belaidžio derinimo…"))
        // An exception from autoConnect counts the same as a failed connection attempt.
        if (!link.isConnected) {
            val auto = runCatching { link.autoConnect(app, 10_000L) }.getOrDefault(false)
            if (!auto) throw IllegalStateException(t(
                "Could not connect. Turn on Wireless debugging and pair this app first (steps above).",
                "Prisijungti nepavyko. Pirmiausia įjunkite belaidį derinimą ir susiekite šią programą (žingsniai aukščiau)."
            ))
        }
        // Disconnecting in finally runs even when collecting throws. Its own failure is swallowed,
        // so it cannot replace the original error.
        try {
            // Shell commands go through the link. The threat database is loaded again here,
            // separately from the analyzer's copy.
            ShellSource(link::shell).collect(ThreatDb.load(app), analyzer) { label ->
                progress(t("Collecting: ", "Renkama: ") + label)
            }
            // This is reached only if collecting finished without throwing. On failure, the
            // setting is left as it was.
            if (turnOffAfter) {
                // Turn Wireless debugging off after the scan; failures are ignored.
                runCatching { link.shell("settings put global adb_wifi_enabled 0") {} }
            }
        } finally {
            runCatching { link.disconnect() }
        }
    }

    /** Pairs this app with Wireless debugging using the pairing code and, if given, the port. */
    fun pair(code: String, port: Int?) {
        // Runs off the main thread. The pairing outcome is not written to the state.
        viewModelScope.launch(Dispatchers.IO) {
            AdbPairing.pair(getApplication<Application>(), code, port)
        }
    }

    /**
     * Called from the IO thread during a scan. It reads the current value and writes back a copy.
     */
    private fun progress(text: String) {
        // Only the progress text changes; the rest of the state stays as it is.
        _state.value = _state.value.copy(progress = text)
    }

    private fun scan(source: String, collect: (ForensicAnalyzer) -> Unit) {
        // A second scan request while one is running is ignored.
        if (_state.value.running) return
        // A fresh state clears earlier results and errors.
        _state.value = DeepUiState(running = true, source = source, progress = t("Updating threat database…", "Atnaujinama grėsmių duomenų bazė…"))

        viewModelScope.launch(Dispatchers.IO) {
            val app = getApplication<Application>()
            // The state is replaced whole, so the final value is built without running = true.
            _state.value = try {
                ThreatDbUpdater.refreshIfStale(app)
                val analyzer = ForensicAnalyzer(ThreatDb.load(app), app.packageName)
                collect(analyzer)
                DeepUiState(source = source, results = analyzer.results())
            } catch (e: Exception) {
                // For example, a thrown IllegalStateException shows its message. An exception with
                // no message shows its class name instead, such as NullPointerException.
                DeepUiState(source = source, error = e.message ?: e.javaClass.simpleName)
            }
        }
    }
}
