/*
 * Renders the entry at a list index as an AppStorageRow whose click calls openAppInfo with the
 * held context and that entry's pkg.
 */
package com.b3.integrity.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.b3.integrity.storage.AppStorage

internal class AppStorageItemContent(
    private val items: List<AppStorage>,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        AppStorageRow(item, { openAppInfo(context, item.pkg) })
    }
}
