/*
 * Renders the integrity-scan screen with Jetpack Compose. ScanContent collects the view model's
 * state, passes it to a header, and shows one card per result in a lazy list. The header picks
 * intro text, a progress display or a score summary from the started and running flags. Its scan
 * button calls vm.startScan, and its share button hands the current results to ReportBuilder. Each
 * ResultCard keeps its own expanded flag and, when open, shows every finding through FindingBlock,
 * while the Severity extensions give each level the color and icon used by both cards and
 * findings.
 */
package com.b3.integrity.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.b3.integrity.core.CheckResult
import com.b3.integrity.core.Finding
import com.b3.integrity.core.ReportBuilder
import com.b3.integrity.core.Severity
import com.b3.integrity.core.t

/**
 * Shared palette. ScoreRow and the error line use PassColor, WarnColor and FailColor directly, so
 * changing one also changes the matching severity icons and summary pills.
 */
private val PassColor = Color(0xFF1FB57A)
private val InfoColor = Color(0xFF5B9DD9)
private val WarnColor = Color(0xFFE0A83A)
private val FailColor = Color(0xFFE0574A)

/**
 * The when covers every Severity with no else branch, so adding a Severity constant stops
 * compilation until it gets a color here and an icon below.
 */
fun Severity.color(): Color = when (this) {
    Severity.PASS -> PassColor
    Severity.INFO -> InfoColor
    Severity.WARN -> WarnColor
    Severity.FAIL -> FailColor
}

fun Severity.icon(): ImageVector = when (this) {
    Severity.PASS -> Icons.Filled.CheckCircle
    Severity.INFO -> Icons.Filled.Info
    Severity.WARN -> Icons.Filled.Warning
    Severity.FAIL -> Icons.Filled.Error
}

@Composable
fun ScanContent(
    vm: ScanViewModel,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates emitted in the background appear once the screen is visible again, and each new
    // state triggers recomposition.
    val state by vm.state.collectAsStateWithLifecycle()

    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The method reference is called on button click. The header disables that button while
        // running, so the UI cannot start a second scan during one.
        ScanHeader(state, onScan = vm::startScan)

        Spacer(Modifier.height(8.dp))

        // ── Results list ────────────────────────────────────────────────
        LazyColumn(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying by id ties each card's remembered expanded flag to its result when the list
            // changes. Ids must be unique within results, because LazyColumn throws on duplicate
            // keys.
            items(state.results, key = { it.id }) { result ->
                ResultCard(result)
            }
        }
    }
}

@Composable
private fun ScanHeader(state: ScanUiState, onScan: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {

        // ── Intro (only before first scan) ──────────────────────────────
        if (!state.started) {
            // The intro appears only while started is false, so it vanishes as soon as the first
            // scan begins.
            Text(
                t(
                    "Check your phone's security posture, connection leaks and app permissions. " +
                        "Every result explains what it means — and we're honest about what a phone " +
                        "app can and can't see.",
                    "Patikrinkite telefono saugumo būklę, ryšio nutekėjimus ir programų leidimus. " +
                        "Kiekvienas rezultatas paaiškina, ką jis reiškia — ir mes sąžiningai pasakome, " +
                        "ką telefono programa gali ir ko negali matyti.",
                ),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // A Spacer with padding(6.dp) and no size takes 12dp, 6 on each side, in both
            // directions.
            Spacer(Modifier.padding(6.dp))
        }

        // ── Progress indicator (during a scan) ──────────────────────────
        if (state.running) {
            // The progress lambda is read when the bar is drawn. It is a fraction where 1.0 fills
            // the bar.
            LinearProgressIndicator(
                progress = { state.progress },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.padding(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                // A generic label is shown whenever currentTitle is null, for example before the
                // first check reports its title.
                Text(
                    text = state.currentTitle ?: t("Scanning…", "Skenuojama…"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // ── Summary pills (after scan completes) ────────────────────────
        else if (state.started) {
            // Because of the else-if, the summary pills and the progress display never appear
            // together. Pills show only after a scan has started and is no longer running.
            ScoreRow(state)
            Spacer(Modifier.padding(6.dp))
        }

        // ── Action buttons row ──────────────────────────────────────────
        val context = LocalContext.current
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The label reads "Scan again" only after a finished scan. Before the first scan it
            // reads "Run integrity scan", and during a scan it keeps that label while disabled.
            Button(onClick = onScan, enabled = !state.running) {
                Text(
                    if (state.started && !state.running) t("Scan again", "Skenuoti dar kartą")
                    else t("Run integrity scan", "Vykdyti patikrą"),
                )
            }

            // Sharing is offered only when a scan has finished and produced at least one result.
            if (state.started && !state.running && state.results.isNotEmpty()) {
                // The context is read from the composition above, and the lambda passes the
                // results held by the state of the latest recomposition.
                OutlinedButton(onClick = { ReportBuilder.share(context, state.results) }) {
                    Icon(Icons.Filled.Share, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text(t("Share report", "Bendrinti ataskaitą"))
                }
            }
        }
    }
}

@Composable
private fun ScoreRow(state: ScanUiState) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        // Only pass, warn and fail are counted. INFO results get no pill.
        ScorePill(state.passCount, t("Passed", "Pavyko"), PassColor)
        ScorePill(state.warnCount, t("Warnings", "Įspėjimai"), WarnColor)
        ScorePill(state.failCount, t("Failed", "Nepavyko"), FailColor)
    }
}

@Composable
private fun ScorePill(count: Int, label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 10dp filled circle in the severity color serves as the pill's dot.
        Box(Modifier.size(10.dp).background(color, CircleShape))
        Spacer(Modifier.width(6.dp))
        // The count comes before the label, so a passCount of 3 shows "3 Passed".
        Text("$count $label", style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun ResultCard(result: CheckResult) {
    // This is plain remember, so the flag resets whenever the card leaves composition, for example
    // when it scrolls far off-screen or on a configuration change.
    var expanded by remember { mutableStateOf(false) }
    // The card's icon and tint come from result.worst, not from the first finding, so a card can
    // show a FAIL icon above a passing summary line.
    val severity = result.worst

    // Tapping anywhere on the card toggles the details. There is no separate expand control.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(Modifier.padding(14.dp)) {
            // ── Title row with icon ─────────────────────────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = severity.icon(),
                    contentDescription = severity.name,
                    modifier = Modifier.size(22.dp),
                    tint = severity.color(),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = result.title,
                    Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // ── Summary or error (top-level finding summary) ────────────
            if (result.error != null) {
                Spacer(Modifier.padding(3.dp))
                // An error takes precedence over findings. Its message follows the localized
                // prefix in the warning color, and no finding summary is shown.
                Text(
                    t("Could not complete: ", "Nepavyko atlikti: ") + result.error,
                    color = WarnColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // When collapsed, only the first finding's summary is shown. With an empty
                // findings list, nothing appears under the title.
                result.findings.firstOrNull()?.let { top ->
                    Spacer(Modifier.padding(3.dp))
                    Text(
                        top.summary,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // ── Expanded details ────────────────────────────────────────
            AnimatedVisibility(visible = expanded) {
                // The expanded view lists all findings, including the first one, whose summary
                // already appears above.
                Column {
                    result.findings.forEach { finding -> FindingBlock(finding) }
                }
            }
        }
    }
}

@Composable
private fun FindingBlock(finding: Finding) {
    // FindingBlock places this Spacer and the Row directly into the caller's Column, and the
    // spacer keeps consecutive findings 10dp apart.
    Spacer(Modifier.padding(5.dp))
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = finding.status.icon(),
            contentDescription = finding.status.name,
            modifier = Modifier.size(16.dp),
            tint = finding.status.color(),
        )
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.Start) {
            // The finding's summary always shows. Detail, recommendation, app actions and guide
            // each appear only when present.
            Text(finding.summary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            // The detail is set in a monospace font and dimmed to 70% opacity, and it is skipped
            // when null.
            finding.detail?.let { d ->
                Text(
                    d,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // The recommendation is prefixed with an arrow in the primary color, so "Update"
            // renders as "→ Update".
            finding.recommendation?.let { r ->
                Spacer(Modifier.padding(2.dp))
                Text(
                    "→ $r",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // App actions are added only when the finding names at least one app.
            if (finding.apps.isNotEmpty()) {
                AppActions(finding)
            }
            // An optional guide goes last, after the recommendation and any app actions.
            finding.guide?.let { g ->
                GuideBlock(g)
            }
        }
    }
}
