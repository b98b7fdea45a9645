/*
 * Provides a lazy-list item that renders Outcome from the current deep-scan state each time it
 * recomposes.
 */
package com.b3.integrity.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class DeepScanOutcomeItem(
    private val state: State<DeepUiState>
) {
  val content: @Composable LazyItemScope.() -> Unit = {
    Outcome(state.value)
  }
}
