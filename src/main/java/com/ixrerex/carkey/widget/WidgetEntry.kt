/*
 * Maps door commands to and from the activity class names that widget taps launch.
 */
package com.ixrerex.carkey.widget

import com.ixrerex.carkey.ble.DoorCommand

object WidgetEntry {
    private const val LOCK = "com.ixrerex.carkey.widget.LockEntry"
    private const val UNLOCK = "com.ixrerex.carkey.widget.UnlockEntry"

    fun component(command: DoorCommand): String = if (command == DoorCommand.UNLOCK) UNLOCK else LOCK
    /**
     * Returns null for null or any unknown name, while component treats every non-UNLOCK command
     * as LOCK.
     */
    fun command(component: String?): DoorCommand? = when (component) {
        UNLOCK -> DoorCommand.UNLOCK
        LOCK -> DoorCommand.LOCK
        else -> null
    }
}
