/*
 * Wraps the storage screen's state in an object of type (LazyListScope) -> Unit, so it can be
 * passed where list content is expected. It holds eight values and passes them, without changes,
 * to lazyListContent each time it is invoked.
 */
package com.b3.integrity.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.b3.integrity.storage.VolumeInfo
import kotlinx.coroutines.CoroutineScope

/** Builds the storage screen's list content from the screen's captured state. */
internal class StorageScreenLazyListLambda(
    private val volume: VolumeInfo,
    private val scope: CoroutineScope,
    private val context: Context,
    private val freedMessage: MutableState<String?>,
    private val refreshKey: MutableIntState,
    private val showDialog: MutableState<DeleteTarget?>,
    private val isLoading: MutableState<VolumeInfo?>,
    private val pendingDelete: MutableState<DeleteTarget?>,
) : (LazyListScope) -> Unit {
    /**
     * Arguments are passed by position. showDialog and pendingDelete have the same type, so
     * swapping them would still compile and would silently mix up their roles.
     */
    override fun invoke(listScope: LazyListScope): Unit =
        lazyListContent(
            volume, scope, context, freedMessage, refreshKey, showDialog, isLoading, pendingDelete,
            listScope,
        )
}
