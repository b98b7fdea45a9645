package com.b3.integrity.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ManageSearch
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.b3.integrity.core.I18n
import com.b3.integrity.core.t

/** The app's frame: app bar with the EN/LT toggle, the tab bar, and the selected tab's screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppShell(vm: ScanViewModel, deepVm: DeepScanViewModel, openDeep: MutableState<Boolean>) {
    val context = LocalContext.current
    var tab by rememberSaveable { mutableStateOf(Tab.SCAN) }
    // A file shared into the app is analysed by the deep scan, so its tab is brought up.
    LaunchedEffect(openDeep.value) {
        if (openDeep.value) {
            tab = Tab.DEEP
            openDeep.value = false
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("B3 Integrity") },
                actions = {
                    TextButton(onClick = {
                        I18n.toggle(context)
                        vm.relocalizeIfScanned()
                    }) {
                        Icon(Icons.Filled.Translate, contentDescription = null)
                        Text(if (I18n.lang == I18n.EN) "LT" else "EN")
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // EXPOSURE has no screen: the bar shows the tabs that do.
                for (item in listOf(Tab.SCAN, Tab.DEEP, Tab.STORAGE)) {
                    NavigationBarItem(
                        selected = tab == item,
                        onClick = { tab = item },
                        icon = {
                            Icon(
                                when (item) {
                                    Tab.DEEP -> Icons.Filled.ManageSearch
                                    Tab.STORAGE -> Icons.Filled.Storage
                                    else -> Icons.Filled.Shield
                                },
                                contentDescription = null,
                            )
                        },
                        label = {
                            Text(
                                when (item) {
                                    Tab.DEEP -> t("Deep scan", "Gili patikra")
                                    Tab.STORAGE -> t("Storage", "Saugykla")
                                    else -> t("Scan", "Patikra")
                                },
                            )
                        },
                    )
                }
            }
        },
    ) { padding ->
        val modifier = Modifier.padding(padding)
        when (tab) {
            Tab.DEEP -> DeepScanScreen(deepVm, modifier)
            Tab.STORAGE -> StorageScreen(modifier)
            else -> ScanContent(vm, modifier)
        }
    }
}
