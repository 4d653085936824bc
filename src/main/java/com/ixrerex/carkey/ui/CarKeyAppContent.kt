/*
 * Lays out the car key app's one scrollable, width-capped column and swaps between the settings
 * and home screens based on the boolean in settings. A Bluetooth notice always sits on top, and
 * any feedback message sits at the bottom. All actions come in as callbacks and are passed through
 * unchanged.
 */
package com.ixrerex.carkey.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixrerex.carkey.ble.CarKeyState
import com.ixrerex.carkey.ble.DoorCommand
import com.ixrerex.carkey.ble.KeyDevice

@Composable
fun CarKeyContent(
    insets: PaddingValues,
    settings: MutableState<Boolean>, state: CarKeyState, onScan: () -> Unit,
    onReconnect: () -> Unit, connect: () -> Unit, onStopScan: () -> Unit,
    onSelect: (KeyDevice) -> Unit, onDisconnect: () -> Unit, onForget: () -> Unit,
    onAppSettings: () -> Unit, onBluetoothSettings: () -> Unit,
    onAddWidget: (DoorCommand) -> Unit,
    onCommand: (DoorCommand) -> Unit
) { Box(
        modifier = Modifier.fillMaxSize().padding(insets),
        contentAlignment = Alignment.TopCenter
    ) { key(settings.value) {
            // The enclosing key(settings.value) throws away this column's composition on every
            // mode switch, so the remembered scroll state resets and each screen opens at the top.
            Column(
                verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 20.dp)
            ) {
                // In settings mode the notice scans when no device is bound and otherwise
                // reconnects. On the home screen it always connects.
                BluetoothNotice(state, if (settings.value)
                    if (state.boundDevice == null) onScan else onReconnect
                else connect)
                when {settings.value -> SettingsScreen(
                    state, onScan, onStopScan, onReconnect, onSelect, onDisconnect,
                    onForget, onAppSettings, onBluetoothSettings, onAddWidget
                ) else -> HomeScreen(state, connect, onCommand) }
                // Shown below the active screen only when state.feedback is not null.
                state.feedback?.let { FeedbackMessage(it) }
            }
        }
    }
}
