/*
 * Runs one door command for a widget tap. It checks the current key state, reconnects if
 * disconnected, and waits up to 36 seconds for connecting to end. It sends only if sending is
 * allowed and the bound address has not changed.
 */
package com.ixrerex.carkey.widget

import com.ixrerex.carkey.ble.CarKeyState
import com.ixrerex.carkey.ble.ConnectionState
import com.ixrerex.carkey.ble.DoorCommand
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal suspend fun executeWidgetCommand(
    command: DoorCommand,
    states: StateFlow<CarKeyState>,
    reconnect: () -> Unit,
    send: (DoorCommand) -> Unit
) {
    // 当前绑定地址在整个等待过程中作为唯一身份，地址仍一致时才发送指令。
    val first = states.value
    val address = first.boundDevice?.address ?: return
    // 仅在前台、已授权、蓝牙开启且空闲时处理；最多等待 36 秒连接结束，超时则放弃本次点击。
    if (
        !first.foreground ||
        !first.permissionsGranted ||
        !first.bluetoothEnabled ||
        first.busy
    ) {
        return
    }
    if (first.connection == ConnectionState.DISCONNECTED) reconnect()
    // The wait also ends early if the app leaves the foreground or the bound device changes. A
    // timeout yields null and returns without sending.
    val result = withTimeoutOrNull(36_000) {
        states.first { state ->
            state.connection != ConnectionState.CONNECTING ||
                !state.foreground ||
                state.boundDevice?.address != address
        }
    } ?: return
    if (result.canSend && result.boundDevice?.address == address) send(command)
}
