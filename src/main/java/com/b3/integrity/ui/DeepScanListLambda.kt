/*
 * Wraps the deep-scan list builder in a function object. It holds the UI state, the view model,
 * both launchers and the pairing callback, and on each call hands them to deepScanListContent
 * together with the LazyListScope.
 */
package com.b3.integrity.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.b3.integrity.deep.AdbPairing

class DeepScanListLambda(
    private val state: State<DeepUiState>,
    private val model: DeepScanViewModel,
    private val notificationsLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val startPairing: () -> Unit,
    private val pairingState: State<AdbPairing.State>,
    private val pickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) : Function1<LazyListScope, Unit> {
  /**
   * The State holders are passed as they are, not their current values, so the reading happens
   * inside deepScanListContent.
   */
  override fun invoke(listScope: LazyListScope) = deepScanListContent(state, model, notificationsLauncher, startPairing, pairingState, pickerLauncher, listScope)
}
