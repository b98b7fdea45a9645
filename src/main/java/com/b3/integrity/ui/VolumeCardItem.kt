/*
 * Holds one VolumeInfo so that its card can be placed as a lazy list item through the Content
 * extension.
 */
package com.b3.integrity.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.b3.integrity.storage.VolumeInfo

@Suppress("FunctionName")
internal class VolumeCardItem(private val volume: VolumeInfo) {
    @Composable
    fun LazyItemScope.Content() {
        // The spacer comes before the card, so the gap appears above the volume card rather than
        // below it.
        Spacer(Modifier.height(8.dp))
        VolumeCard(volume)
    }
}
