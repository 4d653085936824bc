/*
 * Widget provider whose button launches the lock entry point.
 */
package com.ixrerex.carkey.widget

import com.ixrerex.carkey.ble.DoorCommand

class LockWidgetProvider : CarKeyWidgetProvider() {
    override val command = DoorCommand.LOCK
}
