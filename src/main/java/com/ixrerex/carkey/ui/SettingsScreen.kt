/*
 * Draws the top bar and the settings page as stateless composables, passing every action to a
 * caller-supplied callback. SettingsTopBar both reads and writes the shared `settings` flag. Its
 * action button sets the flag to true. Its back arrow only calls `onClose`, so the caller decides
 * how to leave settings. SettingsScreen emits its three groups, the version line and an optional
 * dialog as siblings, so the caller's layout positions them. Its only local state is whether the
 * forget confirmation is open.
 */
package com.ixrerex.carkey.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixrerex.carkey.BuildConfig
import com.ixrerex.carkey.R
import com.ixrerex.carkey.ble.CarKeyState
import com.ixrerex.carkey.ble.ConnectionState
import com.ixrerex.carkey.ble.DoorCommand
import com.ixrerex.carkey.ble.KeyDevice

/**
 * Home shows a settings action; settings shows a back arrow that closes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsTopBar(settings: MutableState<Boolean>, onClose: () -> Unit) {
    // The title, navigation icon and actions all read the same flag. The bar therefore shows
    // either a back arrow (in settings) or a settings action (on home), never both.
    TopAppBar(
        title = { Text(stringResource(if (settings.value) R.string.settings else R.string.home_title)) },
        navigationIcon = {
            if (settings.value) {
                // The arrow leaves the flag untouched; `onClose` has to reset it, or the page
                // stays open.
                IconButton(onClose) {
                    Icon(painterResource(R.drawable.ic_back), stringResource(R.string.navigate_back))
                }
            }
        },
        actions = {
            if (!settings.value) {
                // The content description doubles as the button's label, which is how the UI tests
                // find and tap it.
                IconButton({ settings.value = true }) {
                    Icon(painterResource(R.drawable.ic_settings), stringResource(R.string.settings))
                }
            }
        },
    )
}

/**
 * The button's cause is chosen by one rule: a missing permission outranks Bluetooth being off.
 * With both missing, the label asks for the permission first.
 */
@Composable
fun BluetoothResolveLabel(state: CarKeyState) {
    Text(stringResource(if (!state.permissionsGranted) R.string.grant_permission else R.string.enable_bluetooth))
}

/**
 * Emits its sections with no wrapping container, like HomeScreen.
 */
@Composable
fun SettingsScreen(
    state: CarKeyState, onScan: () -> Unit, onStopScan: () -> Unit, onReconnect: () -> Unit,
    onSelect: (KeyDevice) -> Unit, onDisconnect: () -> Unit, onForget: () -> Unit,
    onAppSettings: () -> Unit, onBluetoothSettings: () -> Unit, onAddWidget: (DoorCommand) -> Unit
) {
    // The dialog flag is held by `remember`, so it lives only while this screen stays in
    // composition.
    var confirmForget by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(R.string.device_settings)
        // The device is read once into a local, so the null check and DeviceText see the same
        // value.
        val bound = state.boundDevice
        if (bound == null) Text(stringResource(R.string.no_bound_device))
        else DeviceText(bound)
        ConnectionStatus(state)
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Scan and Stop scan swap places on `scanning`, so exactly one of the two is shown at a
        // time.
        if (state.scanning) {
            OutlinedButton(onStopScan, Modifier.fillMaxWidth()) { Text(stringResource(R.string.stop_scan)) }
        } else {
            Button(onScan, Modifier.fillMaxWidth()) { Text(stringResource(R.string.scan_devices)) }
        }
        // Each `clickable` Surface merges the device's name and address into one tappable node.
        // Tapping calls `onSelect` with that device.
        state.devices.forEach { device ->
            Surface(
                Modifier.fillMaxWidth().clickable { onSelect(device) },
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerHigh
            ) {
                Column(Modifier.padding(16.dp)) { DeviceText(device) }
            }
        }
        // Reconnect requires both a bound device and DISCONNECTED. Disconnect below requires any
        // state other than DISCONNECTED. The two never show together, and with no bound device
        // while disconnected, neither shows.
        if (state.boundDevice != null && state.connection == ConnectionState.DISCONNECTED) {
            OutlinedButton(onReconnect, Modifier.fillMaxWidth()) { Text(stringResource(R.string.reconnect)) }
        }
        if (state.connection != ConnectionState.DISCONNECTED) {
            OutlinedButton(onDisconnect, Modifier.fillMaxWidth()) { Text(stringResource(R.string.disconnect)) }
        }
        if (state.boundDevice != null) {
            // This button only opens the confirmation; `onForget` runs from the dialog's confirm
            // button alone.
            OutlinedButton({ confirmForget = true }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.forget_device))
            }
        }
        // These two buttons are always shown, whatever the permission or Bluetooth state.
        OutlinedButton(onAppSettings, Modifier.fillMaxWidth()) { Text(stringResource(R.string.app_permissions)) }
        OutlinedButton(onBluetoothSettings, Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.bluetooth_settings))
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(R.string.home_widgets)
        // Both widget buttons call the same callback and differ only in the command they pass.
        OutlinedButton({ onAddWidget(DoorCommand.UNLOCK) }, Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.unlock_widget))
        }
        OutlinedButton({ onAddWidget(DoorCommand.LOCK) }, Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.lock_widget))
        }
    }

    // The version name fills the string resource's placeholder.
    Text(
        stringResource(R.string.app_version, BuildConfig.VERSION_NAME),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )

    // Confirm clears the flag and then calls `onForget`. Cancel and dismissal only clear it, so
    // the device is kept.
    if (confirmForget) {
        AlertDialog(
            onDismissRequest = { confirmForget = false },
            title = { Text(stringResource(R.string.forget_device_title)) },
            text = { Text(stringResource(R.string.forget_device_message)) },
            confirmButton = {
                TextButton({ confirmForget = false; onForget() }) { Text(stringResource(R.string.forget_device)) }
            },
            dismissButton = {
                TextButton({ confirmForget = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}

/**
 * `title` is a string resource id, resolved here.
 */
@Composable
private fun SectionTitle(title: Int) {
    Text(stringResource(title), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
}

/**
 * Emits two bare Texts, name then address, which stack inside the caller's Column.
 */
@Composable
private fun DeviceText(device: KeyDevice) {
    Text(device.name, style = MaterialTheme.typography.bodyLarge)
    Text(device.address, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
