/*
 * Renders a card that lets the user clear this app's own cache, or opens storage management so
 * other apps can be cleared one by one. The filled button starts a coroutine in the given scope,
 * which calls StorageRepo.clearOwnCache with the context. It then writes a formatted message into
 * freedMessage and increments refreshKey. Both of these states belong to the caller; the card only
 * writes them from the coroutine and reads freedMessage back when it composes. The outlined button
 * passes the context to openManageStorage.
 */
package com.b3.integrity.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.b3.integrity.core.t
import com.b3.integrity.storage.StorageRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** "Free up space" card: clears this app's own cache or opens the system storage settings. */
@Suppress("FunctionName")
internal class StorageScreenCardItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val freedMessage: MutableState<String?>,
    private val refreshKey: MutableIntState,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(14.dp)) {
                Text(
                    t("Free up space", "Atlaisvinti vietos"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    t(
                        "Android won't let any app delete another app's cache without root " +
                            "\u2014 so \"one-tap clean everything\" apps are faking it. What's " +
                            "real: clear B3 Integrity's own cache, or open each app below to " +
                            "clear its cache in one tap.",
                        "Be root teisi\u0173 \u201eAndroid\u201c neleid\u017eia jokiai programai i\u0161trinti " +
                            "kitos programos talpyklos \u2014 tod\u0117l \u201evisk\u0105 i\u0161valyk " +
                            "vienu paspaudimu\u201c programos apsimetin\u0117ja. Kas tikra: i\u0161valyti pa\u010dios " +
                            "\u201eB3 Integrity\u201c talpykl\u0105 arba atverti kiekvien\u0105 program\u0105 \u017eemiau " +
                            "ir i\u0161valyti jos talpykl\u0105 vienu paspaudimu.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The click handler does not block; the cache clearing and both state writes
                    // happen later, inside the coroutine launched on the supplied scope.
                    Button(onClick = {
                        scope.launch {
                            // The returned value is treated as a byte count, because the next
                            // statement passes it to formatBytes to build the message.
                            val freed = StorageRepo.clearOwnCache(context)
                            // Builds the message by concatenation, so a freed count of zero still
                            // produces a message rather than clearing it.
                            freedMessage.value = t("Cleared ", "I\u0161valyta ") +
                                StorageRepo.formatBytes(freed) +
                                t(" of app cache", " programos talpyklos")
                            // Incremented only after the message is set, so anything that observes
                            // refreshKey recomputes after the clear has finished.
                            refreshKey.intValue += 1
                        }
                    }) { Text(t("Clean app cache", "I\u0161valyti programos talpykl\u0105")) }
                    // Opening another screen does not change freedMessage or refreshKey, so
                    // nothing on this card updates after that button is tapped.
                    OutlinedButton(onClick = { openManageStorage(context) }) {
                        Text(t("Other apps' caches", "Kit\u0173 program\u0173 talpyklos"))
                    }
                }
                // While freedMessage is null, neither the spacer nor the text is emitted. This
                // card never sets freedMessage back to null, so a message stays visible until the
                // caller resets it.
                freedMessage.value?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}
