/*
 * Builds the lazy-list item for the first scan method. It is a card with a Pair button, a Scan
 * button, the pairing status, a checkbox and manual pairing controls. Clicks are sent to the view
 * model or to the launchers and callback that the caller supplies. The only state the item keeps
 * for itself is the checkbox value.
 */
package com.b3.integrity.ui

import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.b3.integrity.core.t
import com.b3.integrity.deep.AdbPairing

internal class DeepScanMethodsItem(
    private val vm: DeepScanViewModel,
    private val notifications: ManagedActivityResultLauncher<String, Boolean>,
    private val startPairing: () -> Unit,
    private val state: State<DeepUiState>,
    private val pairingState: State<AdbPairing.State>
) {
  val content: @Composable LazyItemScope.() -> Unit = {
    MethodCard(t("1 · Scan this phone directly", "1 · Tikrinti šį telefoną tiesiogiai"), t("Uses Android's Wireless debugging so the app can question the system itself. No computer, no root. Needs Wi-Fi and a one-time pairing:\n• Developer options → Wireless debugging → on\n• “Pair device with pairing code”\n• pull down the notification shade and type the code into the B3 Integrity notification", "Naudoja „Android“ belaidį derinimą, kad programa galėtų apklausti pačią sistemą. Nereikia nei kompiuterio, nei root. Reikia „Wi-Fi“ ir vienkartinio susiejimo:\n• Kūrėjo parinktys → Belaidis derinimas → įjungti\n• „Susieti įrenginį naudojant susiejimo kodą“\n• nutempkite pranešimų skydelį ir įveskite kodą į „B3 Integrity“ pranešimą")) {
      // Because it is remembered, the choice survives recomposition but goes back to true when the
      // item leaves composition. It is read only at the moment Scan is clicked.
      val turnOffWhenDone = remember { mutableStateOf(true) }
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // On API 33 and later this click only launches the notification permission request and
        // does not call startPairing here. Below 33 it starts pairing directly. The button has no
        // enabled condition, so it stays usable during a scan.
        OutlinedButton(onClick = {
          // POST_NOTIFICATIONS is a runtime permission from API 33 on
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifications.launch("android.permission.POST_NOTIFICATIONS")
          } else {
            startPairing()
          }
        }) {
          Text(t("Pair", "Susieti"))
        }
        // Disabled while state.value.running is true, so the button cannot start a second
        // scanOverAdb while one is in progress.
        Button(onClick = { vm.scanOverAdb(turnOffWhenDone.value) }, enabled = !state.value.running) {
          Text(t("Scan", "Tikrinti"))
        }
      }
      // Reads pairingState.value during composition, so this part recomposes whenever the pairing
      // state changes.
      PairingStatus(pairingState.value)
      Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = turnOffWhenDone.value, onCheckedChange = { turnOffWhenDone.value = it })
        Text(t("Turn Wireless debugging off when done", "Baigus išjungti belaidį derinimą"), style = MaterialTheme.typography.bodySmall)
      }
      ManualPairing(vm)
    }
  }
}
