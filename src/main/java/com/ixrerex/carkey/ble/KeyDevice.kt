/*
 * Immutable record of a key device's address, name and advertising flag.
 */
package com.ixrerex.carkey.ble

data class KeyDevice(
    val address: String,
    val name: String,
    val advertisesService: Boolean = false,
)
