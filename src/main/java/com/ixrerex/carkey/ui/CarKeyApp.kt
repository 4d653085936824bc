/*
 * Builds the top-level Compose screen for a Bluetooth car-key controller, plus the status pieces
 * it draws. CarKeyApp keeps a saveable flag for whether settings are shown and wires it to the
 * back button and the top bar. It passes that flag, the state and every callback to CarKeyContent
 * inside a Material theme that follows the system dark mode. BluetoothNotice, ConnectionStatus and
 * FeedbackMessage each render part of a CarKeyState or a Feedback. The status row and feedback
 * card mark themselves as polite live regions, so accessibility services announce their changes.
 */
package com.ixrerex.carkey.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixrerex.carkey.R
import com.ixrerex.carkey.ble.CarKeyState
import com.ixrerex.carkey.ble.ConnectionState
import com.ixrerex.carkey.ble.DoorCommand
import com.ixrerex.carkey.ble.Feedback
import com.ixrerex.carkey.ble.KeyDevice

@Composable
fun CarKeyApp(
    state: CarKeyState,
    onScan: () -> Unit, onStopScan: () -> Unit,
    onReconnect: () -> Unit, onSelect: (KeyDevice) -> Unit,
    onDisconnect: () -> Unit, onForget: () -> Unit,
    onCommand: (DoorCommand) -> Unit,
    onAppSettings: () -> Unit,
    onBluetoothSettings: () -> Unit,
    onAddWidget: (DoorCommand) -> Unit, homeRequest: Int = 0
) {
    // Survives configuration changes and starts false, so the app opens on the main view.
    val settings = rememberSaveable { mutableStateOf(false) }
    // Closing settings also stops any scan. Keyed on onStopScan so a new callback yields a fresh
    // lambda.
    val closeSettings = remember(onStopScan) { { settings.value = false; onStopScan() } }
    // Runs again only when homeRequest changes; any value above zero closes settings, while the
    // default 0 leaves them alone.
    LaunchedEffect(homeRequest) { if (homeRequest > 0) settings.value = false }
    // Back is intercepted only while settings are open, and then closes them instead of leaving.
    BackHandler(settings.value, closeSettings)
    // 有绑定设备时直接重连；否则打开设置并开始扫描。
    val connect = remember(state, onScan, onReconnect) {
        {
            // The lambda is keyed on state, so it is rebuilt on each state change and this check
            // reads the current bound device.
            if (state.boundDevice == null) {
                settings.value = true
                onScan()
            } else {
                onReconnect()
            }
        }
    }
    val context = LocalContext.current
    // 跟随系统深浅色，使用 Material You 动态配色
    val darkTheme = isSystemInDarkTheme()
    val colors = if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    MaterialTheme(colorScheme = colors) {
        // The top bar and the content share one settings flag, so either can open or close
        // settings.
        Scaffold(
            topBar = { SettingsTopBar(settings, closeSettings) }
        ) { padding ->
            CarKeyContent(
                padding,
                settings,
                state,
                onScan,
                onReconnect,
                connect,
                onStopScan,
                onSelect,
                onDisconnect,
                onForget,
                onAppSettings,
                onBluetoothSettings,
                onAddWidget,
                onCommand
            )
        }
    }
}

@Composable
fun BluetoothNotice(
    state: CarKeyState,
    onResolve: () -> Unit
) {
    // Shows only the first failing check, in this order; for example, missing permission with
    // Bluetooth off shows just the permission message. When all checks pass, the function returns
    // early and draws nothing.
    val message = when {
        !state.bluetoothAvailable -> R.string.ble_unavailable
        !state.permissionsGranted -> R.string.nearby_permission_required
        !state.bluetoothEnabled -> R.string.bluetooth_disabled
        else -> return
    }
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(message), Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // The button is left out only when Bluetooth is unavailable. BluetoothResolveLabel
            // picks its text from the state.
            if (state.bluetoothAvailable) {
                TextButton(onResolve) { BluetoothResolveLabel(state) }
            }
        }
    }
}

@Composable
fun ConnectionStatus(state: CarKeyState) {
    val colors = MaterialTheme.colorScheme
    // This when has no else, so any new ConnectionState value must be mapped here before the code
    // compiles.
    val label = when (state.connection) {
        ConnectionState.CONNECTED -> R.string.connected
        ConnectionState.CONNECTING -> R.string.connecting
        ConnectionState.DISCONNECTED -> R.string.disconnected
    }
    Row(
        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner also shows while busy, even when already connected.
        if (state.connection == ConnectionState.CONNECTING || state.busy) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
        Text(stringResource(label), color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
    // This detail text sits outside the live-region Row, and it is laid out by the caller as a
    // sibling of that Row.
    Text(
        state.connectionDetail,
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
fun FeedbackMessage(feedback: Feedback) {
    val colors = MaterialTheme.colorScheme
    Surface(
        Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.large,
        color = if (feedback.isError) colors.errorContainer else colors.surfaceContainerHigh
    ) {
        Text(
            feedback.message,
            Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
