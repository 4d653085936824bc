/*
 * Draws the home screen from a CarKeyState snapshot: a title with connection status, unlock and
 * lock buttons, and a connect button while not connected. Taps never change state here; they go
 * out through onConnect and onCommand, and the screen changes only when the caller passes a new
 * state.
 */
package com.ixrerex.carkey.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixrerex.carkey.R
import com.ixrerex.carkey.ble.CarKeyState
import com.ixrerex.carkey.ble.ConnectionState
import com.ixrerex.carkey.ble.DoorCommand

/**
 * Emits three sibling groups with no enclosing container, so their stacking and spacing depend on
 * the caller's layout.
 */
@Composable
fun HomeScreen(state: CarKeyState, onConnect: () -> Unit, onCommand: (DoorCommand) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.vehicle_name),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.headlineMedium,
        )
        ConnectionStatus(state)
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // remember keyed on onCommand keeps one click lambda across recompositions and rebuilds it
        // only when a different onCommand arrives. Both door buttons follow state.canSend, so they
        // enable and disable together.
        Button(
            onClick = remember(onCommand) { { onCommand(DoorCommand.UNLOCK) } },
            modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
            enabled = state.canSend,
            shape = RoundedCornerShape(24.dp),
        ) {
            DoorActionLabel(icon = R.drawable.ic_unlock, label = R.string.unlock)
        }
        FilledTonalButton(
            onClick = remember(onCommand) { { onCommand(DoorCommand.LOCK) } },
            modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
            enabled = state.canSend,
            shape = RoundedCornerShape(24.dp),
        ) {
            DoorActionLabel(icon = R.drawable.ic_lock, label = R.string.lock)
        }
    }

    // Connecting is only offered while no connection attempt is in progress.
    if (state.connection != ConnectionState.CONNECTED) {
        // Visible in every state except CONNECTED but clickable only in DISCONNECTED, so any other
        // state shows it greyed out.
        OutlinedButton(
            onClick = onConnect,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.connection == ConnectionState.DISCONNECTED,
        ) {
            // The label depends only on whether boundDevice is null, not on the connection state.
            Text(stringResource(if (state.boundDevice == null) R.string.connect_device else R.string.reconnect))
        }
    }
}

/**
 * Runs inside a Button's RowScope content, so the icon, spacer and text line up in a row.
 */
@Composable
private fun DoorActionLabel(icon: Int, label: Int) {
    // The Text that follows names the action, so the icon gets no content description.
    Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(28.dp))
    Spacer(Modifier.width(16.dp))
    Text(stringResource(label), style = MaterialTheme.typography.titleLarge)
}
