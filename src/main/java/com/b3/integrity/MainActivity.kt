/*
 * Hosts the Compose UI and sends files that arrive by share or view intents to the deep scan. Both
 * view models and the openDeep flag go to AppShell, so a file handled in onCreate or onNewIntent
 * starts analysis and raises the flag the shell reads.
 */
package com.b3.integrity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.b3.integrity.core.I18n
import com.b3.integrity.ui.AppShell
import com.b3.integrity.ui.DeepScanViewModel
import com.b3.integrity.ui.ScanViewModel
import com.b3.integrity.ui.theme.B3Theme

class MainActivity : ComponentActivity() {
    private val vm: ScanViewModel by viewModels()
    private val deepVm: DeepScanViewModel by viewModels()
    /** Set once a shared file has been handed to the deep scan. */
    private val openDeep = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        I18n.init(applicationContext)
        // Only on a fresh start: after recreation the saved state is non-null, so the same launch
        // intent is not analyzed a second time.
        if (savedInstanceState == null) handleShared(intent)
        setContent {
            B3Theme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppShell(vm, deepVm, openDeep)
                }
            }
        }
    }

    /**
     * Intents delivered to an existing instance also go to the deep scan.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShared(intent)
    }

    /** Share-to-analyze: picks a shared or opened file (preferring a .zip),
     *  analyzes it as a bugreport and sets [openDeep]. */
    private fun handleShared(intent: Intent?) {
        val action = intent?.action ?: return
        // Other actions, such as a normal launcher start, return here and leave openDeep
        // unchanged.
        val uris: List<Uri> = when (action) {
            Intent.ACTION_SEND -> listOfNotNull(
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            )
            Intent.ACTION_VIEW -> listOfNotNull(intent.data)
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                    ?: emptyList()
            else -> return
        }
        // For example, [a.txt, b.zip] picks b.zip, [a.txt] picks a.txt, and an empty list returns.
        val uri = uris.firstOrNull { it.toString().endsWith(".zip") }
            ?: uris.firstOrNull() ?: return
        deepVm.analyzeBugreport(uri)
        openDeep.value = true
    }
}
