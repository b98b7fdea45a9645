/*
 * Adds the deep-scan bug report entries to a lazy list. One card explains how to create a full
 * Android bug report and hosts the file picker. Another set of entries shows one result card per
 * finding. The picker launcher and the UI state come from the caller, so these entries only
 * display them and hand them on.
 */
package com.b3.integrity.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import com.b3.integrity.core.CheckResult
import com.b3.integrity.core.t

/**
 * Adds a single list entry. The launcher is expected to take an array of MIME types and return the
 * chosen Uri, or null when nothing is picked.
 */
internal fun LazyListScope.DeepScanBugreportItem(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    state: State<DeepUiState>
) {
    item {
        MethodCard(
            t("2 · Analyse a bug report", "2 · Analizuoti klaidų ataskaitą"),
            t(
                "Android can write a full report about itself. Create one (Developer options → Bug report → Full report), wait for the notification, then share it to B3 Integrity or pick the file here. Also works for a report sent to you from someone else's phone. The file never leaves this device.",
                "„Android“ gali parašyti išsamią ataskaitą apie save. Sukurkite ją (Kūrėjo parinktys → Klaidų ataskaita → Išsami ataskaita), palaukite pranešimo ir bendrinkite ją su „B3 Integrity“ arba pasirinkite failą čia. Tinka ir ataskaitai, atsiųstai iš kito žmogaus telefono. Failas nepalieka šio įrenginio."
            )
        ) {
            // The picker gets both the launcher and the live state, so it can start a pick and
            // show the scan's current progress.
            BugreportPicker(picker, state)
        }
    }
}

/** One result card per finding of the deep scan. */
internal fun LazyListScope.DeepScanResultItems(results: List<CheckResult>) {
    // Results appear in list order, one card each. An empty list adds nothing.
    items(results) { result ->
        ResultCard(result)
    }
}
