package com.b3.integrity.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t
import com.b3.integrity.deep.AdbPairing

/** The Deep scan tab: the three methods, then the outcome and one card per deep result. */
@Composable
fun DeepScanScreen(model: DeepScanViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val state = model.state.collectAsStateWithLifecycle()
    val pairingState = AdbPairing.state.collectAsStateWithLifecycle()
    val startPairing = remember(context) { { AdbPairing.askForCode(context) } }
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startPairing()
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model::analyzeBugreport)
    }
    LazyColumn(
        modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = DeepScanListLambda(state, model, notifications, startPairing, pairingState, picker),
    )
}

fun deepScanListContent(
    state: State<DeepUiState>,
    model: DeepScanViewModel,
    notificationsLauncher: ManagedActivityResultLauncher<String, Boolean>,
    startPairing: () -> Unit,
    pairingState: State<AdbPairing.State>,
    pickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    listScope: LazyListScope,
) = with(listScope) {
    item(content = DeepScanMethodsItem(model, notificationsLauncher, startPairing, state, pairingState).content)
    DeepScanBugreportItem(pickerLauncher, state)
    item {
        MethodCard(
            t("3 · Full scan from a computer", "3 · Išsami patikra iš kompiuterio"),
            t(
                "The most thorough check, and the one experts ask for: on a computer, install Amnesty International's Mobile Verification Toolkit (MVT), connect this phone by USB with USB debugging on, run “mvt-android check-adb --output <folder>” and keep that folder.",
                "Išsamiausia patikra, kurios prašo ekspertai: kompiuteryje įdiekite „Amnesty International“ „Mobile Verification Toolkit“ (MVT), prijunkite šį telefoną USB laidu su įjungtu USB derinimu, paleiskite „mvt-android check-adb --output <aplankas>“ ir išsaugokite tą aplanką."
            )
        ) {}
    }
    item(content = DeepScanOutcomeItem(state).content)
    DeepScanResultItems(state.value.results)
}

@Composable
internal fun MethodCard(title: String, text: String, content: @Composable () -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                text,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            )
            content()
        }
    }
}

@Composable
internal fun PairingStatus(state: AdbPairing.State) {
    val context = LocalContext.current
    val (text, severity) = when (state) {
        AdbPairing.State.Idle ->
            if (AdbPairing.wasPaired(context)) t("Paired earlier. Turn Wireless debugging on, then tap Scan.", "Susieta anksčiau. Įjunkite belaidį derinimą ir bakstelėkite „Tikrinti“.") to Severity.PASS
            else t("Not paired yet.", "Dar nesusieta.") to Severity.INFO
        AdbPairing.State.AwaitingCode -> t("Waiting for the code in the notification…", "Laukiama kodo pranešime…") to Severity.INFO
        AdbPairing.State.Working -> t("Pairing…", "Susiejama…") to Severity.INFO
        AdbPairing.State.Paired -> t("Paired. Tap Scan.", "Susieta. Bakstelėkite „Tikrinti“.") to Severity.PASS
        is AdbPairing.State.Failed -> (t("Pairing failed: ", "Susieti nepavyko: ") + state.reason) to Severity.FAIL
    }
    Text(text, style = MaterialTheme.typography.bodySmall, color = severity.color())
}

/** Pairing by typing the code (and the port, when known) shown in the pairing dialog. */
@Composable
internal fun ManualPairing(vm: DeepScanViewModel) {
    var code by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            code, { code = it }, Modifier.weight(1f),
            label = { Text(t("Pairing code", "Susiejimo kodas")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        OutlinedTextField(
            port, { port = it }, Modifier.weight(1f),
            label = { Text(t("Port (optional)", "Prievadas (nebūtina)")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
    OutlinedButton(onClick = { vm.pair(code, port.trim().toIntOrNull()) }) {
        Text(t("Pair with code", "Susieti su kodu"))
    }
}

@Composable
internal fun BugreportPicker(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    state: State<DeepUiState>,
) {
    DeepScanPickerButton(picker, state).content()
}

/** Progress while a deep scan runs, then its source with the error or the result counts. */
@Composable
internal fun Outcome(state: DeepUiState) {
    if (!state.running && state.source == null) return
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp)) {
            state.source?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(6.dp))
            when {
                state.running -> {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    Text(state.progress ?: t("Working…", "Vykdoma…"), style = MaterialTheme.typography.bodyMedium)
                }
                state.error != null -> Text(state.error, color = Severity.FAIL.color(), style = MaterialTheme.typography.bodyMedium)
                else -> Text(
                    t(
                        "${state.passCount} passed · ${state.warnCount} warnings · ${state.failCount} failed",
                        "${state.passCount} pavyko · ${state.warnCount} įspėjimai · ${state.failCount} nepavyko",
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
