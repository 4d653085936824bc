/*
 * Fixed identifiers for the car key's BLE link: a device name, a service UUID and a command UUID.
 */
package com.ixrerex.carkey.ble

import java.util.UUID

object CarKeyProtocol {
    const val DEVICE_NAME = "Focus-Key-Secure"

    val SERVICE_UUID: UUID = UUID.fromString("ab312000-2f1e-467d-a1d5-7c81ee26c771")
    val COMMAND_UUID: UUID = UUID.fromString("ab312001-2f1e-467d-a1d5-7c81ee26c771")
}
