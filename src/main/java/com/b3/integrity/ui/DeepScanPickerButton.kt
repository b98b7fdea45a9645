/*
 * Supplies a Choose file button that opens the document picker through the caller's launcher. The
 * button is disabled while a scan is running.
 */
package com.b3.integrity.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.b3.integrity.core.t

internal class DeepScanPickerButton(
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val state: State<DeepUiState>
) {
  val content: @Composable () -> Unit = {
    Button(onClick = { picker.launch(arrayOf("application/zip", "application/octet-stream", "text/plain", "*/*")) }, enabled = !state.value.running) {
      Text(t("Choose file", "Pasirinkti failą"))
    }
  }
}
