/*
 * Tests `executeWidgetCommand` on a MutableStateFlow of CarKeyState, with fake reconnect and send
 * callbacks. Reconnect counts its calls and moves the state to CONNECTING. Send records the
 * command. Each test changes the flow and runs the scheduler to check when a reconnect or send
 * happens. `WidgetEntry` is checked to map commands to entry class names and back.
 */
package com.ixrerex.carkey.widget

import com.ixrerex.carkey.ble.CarKeyState
import com.ixrerex.carkey.ble.ConnectionState
import com.ixrerex.carkey.ble.DoorCommand
import com.ixrerex.carkey.ble.KeyDevice
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class WidgetTest {
    /**
     * Every requirement is met except the connection, which keeps its default.
     */
    private val ready = CarKeyState(
        boundDevice = KeyDevice("C0:FF:EE:00:00:01", "Focus-Key-Secure"),
        foreground = true, permissionsGranted = true, bluetoothEnabled = true,
    )
    private val states = MutableStateFlow(ready)
    private val sent = mutableListOf<DoorCommand>()
    private var reconnects = 0

    /**
     * `runCurrent` runs the command until it suspends waiting for the state.
     */
    private fun TestScope.start() = launch {
        executeWidgetCommand(DoorCommand.UNLOCK, states, {
            reconnects++
            states.value = states.value.copy(connection = ConnectionState.CONNECTING)
        }, { sent += it })
    }.also { runCurrent() }

    @Test
    fun entryComponentAndCommandAreInverses() {
        DoorCommand.entries.forEach { assertEquals(it, WidgetEntry.command(WidgetEntry.component(it))) }
        assertEquals("com.ixrerex.carkey.widget.LockEntry", WidgetEntry.component(DoorCommand.LOCK))
        assertNull(WidgetEntry.command(null))
        // Unknown or null class names map to no command.
        assertNull(WidgetEntry.command("com.ixrerex.carkey.MainActivity"))
    }

    @Test
    fun droppedWithoutKeyInTheBackgroundWithoutPermissionWithBluetoothOffOrWhileBusy() = runTest {
        listOf(
            ready.copy(boundDevice = null), ready.copy(foreground = false), ready.copy(permissionsGranted = false),
            ready.copy(bluetoothEnabled = false), ready.copy(busy = true),
        ).forEach {
            states.value = it
            start()
        }
        assertEquals(0, reconnects)
        assertEquals(emptyList<DoorCommand>(), sent)
    }

    @Test
    fun reconnectsAndSendsOnceConnected() = runTest {
        start()
        assertEquals(1, reconnects)
        assertEquals(emptyList<DoorCommand>(), sent)
        // Moving to CONNECTED resumes the waiting command, which sends UNLOCK once.
        states.value = states.value.copy(connection = ConnectionState.CONNECTED)
        runCurrent()
        assertEquals(listOf(DoorCommand.UNLOCK), sent)
    }

    @Test
    fun neverSendsToAnotherKeyNorAfterTheWait() = runTest {
        start()
        // The connection is up, but for a different address, so nothing is sent.
        states.value = ready.copy(connection = ConnectionState.CONNECTED, boundDevice = KeyDevice("C0:FF:EE:00:00:02", "x"))
        runCurrent()
        states.value = ready
        start()
        // After advancing 36 001 ms, a later connection must not trigger a send. The two
        // reconnects are one per start.
        advanceTimeBy(36_001)
        states.value = ready.copy(connection = ConnectionState.CONNECTED)
        runCurrent()
        assertEquals(2, reconnects)
        assertEquals(emptyList<DoorCommand>(), sent)
    }
}
