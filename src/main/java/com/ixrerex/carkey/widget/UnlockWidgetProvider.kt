/*
 * Widget provider whose button launches the unlock entry point.
 */
package com.ixrerex.carkey.widget

import com.ixrerex.carkey.ble.DoorCommand

class UnlockWidgetProvider : CarKeyWidgetProvider() {
    override val command = DoorCommand.UNLOCK
}
