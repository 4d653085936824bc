/*
 * Android view model that hands UI actions to an AndroidBleManager and exposes that manager's
 * state flow as its own state. The manager is built with the view model's coroutine scope and a
 * DeviceStore. Each direct user action first cancels any running widget job, so a manual action
 * takes over from a widget-started one. widgetCommand checks the current state in order and
 * reports the first unmet requirement, or else launches executeWidgetCommand. Clearing the view
 * model closes the manager.
 */
package com.ixrerex.carkey

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixrerex.carkey.ble.AndroidBleManager
import com.ixrerex.carkey.ble.CarKeyState
import com.ixrerex.carkey.ble.DoorCommand
import com.ixrerex.carkey.ble.KeyDevice
import com.ixrerex.carkey.data.DeviceStore
import com.ixrerex.carkey.widget.executeWidgetCommand
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CarKeyViewModel(application: Application) : AndroidViewModel(application) {
    private val ble = AndroidBleManager(application, viewModelScope, DeviceStore(application))
    val state: StateFlow<CarKeyState> = ble.state
    private var widgetAction: Job? = null

    /**
     * Moving to the background cancels the widget job before the manager sees the change;
     * autoConnect is passed through unchanged.
     */
    fun foreground(value: Boolean, autoConnect: Boolean = true) {
        if (!value) {
            widgetAction?.cancel()
        }
        ble.setForeground(value, autoConnect)
    }

    fun refresh() = ble.refreshEnvironment()
    fun scan() {
        widgetAction?.cancel()
        ble.startScan()
    }
    fun stopScan() = ble.stopScan()
    fun connect(device: KeyDevice) {
        widgetAction?.cancel()
        ble.connect(device)
    }
    fun reconnect() {
        widgetAction?.cancel()
        ble.reconnect()
    }
    fun disconnect() {
        widgetAction?.cancel()
        ble.disconnect()
    }
    fun forget() {
        widgetAction?.cancel()
        ble.forgetDevice()
    }
    fun send(command: DoorCommand) {
        widgetAction?.cancel()
        ble.send(command)
    }
    fun report(message: String) = ble.report(message)

    fun widgetCommand(command: DoorCommand) {
        ble.refreshEnvironment()
        val current = state.value
        // A second widget tap while one job is still active is dropped without any message, as is
        // a tap while busy or in the background.
        if (widgetAction?.isActive == true || current.busy || !current.foreground) return

        // Only the first failing check is reported, in this order: bound device, permissions,
        // Bluetooth on, pairing.
        when {
            current.boundDevice == null -> ble.report("请先绑定设备。")
            !current.permissionsGranted -> ble.report("请先授予附近设备权限。")
            !current.bluetoothEnabled -> ble.report("请先开启蓝牙。")
            !ble.isBoundDevicePaired() -> ble.report("请先在应用中完成配对。")
            else -> widgetAction = viewModelScope.launch {
                executeWidgetCommand(
                    command,
                    state,
                    { ble.reconnect(true) },
                    ble::send
                )
            }
        }
    }

    override fun onCleared() = ble.close()
}
