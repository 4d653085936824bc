/*
 * Immutable snapshot of the key's connection, Bluetooth environment, scan results and feedback,
 * exposed through the view model's StateFlow.
 */
package com.ixrerex.carkey.ble

data class CarKeyState(
    val connection: ConnectionState = ConnectionState.DISCONNECTED,
    val connectionDetail: String = "连接您的车钥匙，开始使用。",
    val bluetoothAvailable: Boolean = true,
    val bluetoothEnabled: Boolean = false,
    val permissionsGranted: Boolean = false,
    val foreground: Boolean = false,
    val boundDevice: KeyDevice? = null,
    val activeDevice: KeyDevice? = null,
    val scanning: Boolean = false,
    val devices: List<KeyDevice> = emptyList(),
    val busy: Boolean = false,
    val feedback: Feedback? = null
) {
    /**
     * True only when connected, permissions are granted, Bluetooth is on, the app is in the
     * foreground and nothing is busy; any single failure blocks sending.
     */
    val canSend: Boolean
        get() = connection == ConnectionState.CONNECTED &&
            permissionsGranted &&
            bluetoothEnabled &&
            foreground &&
            !busy
}
