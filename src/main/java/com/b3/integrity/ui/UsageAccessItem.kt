/*
 * Puts UsageAccessCard into a lazy list item, wiring its two callbacks to the held context and
 * refreshKey.
 */
package com.b3.integrity.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class UsageAccessItem(
    private val context: Context,
    private val refreshKey: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each increment changes refreshKey's value, so anything reading it recomposes.
        UsageAccessCard({ openUsageAccess(context) }, { refreshKey.intValue++ })
    }
}
