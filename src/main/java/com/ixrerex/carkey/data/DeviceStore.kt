/*
 * Keeps one key device in private shared preferences. load returns null until save has stored an
 * address, and clear forgets it.
 */
package com.ixrerex.carkey.data

import android.content.Context
import com.ixrerex.carkey.ble.CarKeyProtocol
import com.ixrerex.carkey.ble.KeyDevice

class DeviceStore(context: Context) {
    private val preferences = context.getSharedPreferences("car_key", Context.MODE_PRIVATE)

    fun load(): KeyDevice? {
        val address = preferences.getString("address", null) ?: return null
        val name = preferences.getString("name", null) ?: CarKeyProtocol.DEVICE_NAME
        // The advertising flag is never saved, so a loaded device always has its false default.
        return KeyDevice(address, name)
    }

    fun save(device: KeyDevice) {
        preferences.edit().putString("address", device.address).putString("name", device.name).apply()
    }

    fun clear() = preferences.edit().clear().apply()
}
