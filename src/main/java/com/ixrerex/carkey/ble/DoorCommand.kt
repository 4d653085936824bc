/*
 * Door actions, each with a wireValue string equal to its own name.
 */
package com.ixrerex.carkey.ble

enum class DoorCommand(val wireValue: String) {
    LOCK("LOCK"),
    UNLOCK("UNLOCK")
}
