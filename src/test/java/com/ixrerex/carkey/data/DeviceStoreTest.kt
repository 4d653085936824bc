/*
 * Checks that an entry stored with only an address loads under the default key name, and that
 * clear removes it.
 */
package com.ixrerex.carkey.data

import android.content.Context
import com.ixrerex.carkey.ble.KeyDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceStoreTest {
    @Test
    fun keyWithoutANameComesBackUnderTheKeyNameAndClearForgetsIt() {
        val app = RuntimeEnvironment.getApplication()
        // Writes just the address into the `car_key` preferences with `commit`, before the store
        // exists.
        app.getSharedPreferences("car_key", Context.MODE_PRIVATE).edit().putString("address", "C0:FF:EE:00:00:01").commit()
        val store = DeviceStore(app)
        // With no stored name, load fills in `Focus-Key-Secure`.
        assertEquals(KeyDevice("C0:FF:EE:00:00:01", "Focus-Key-Secure"), store.load())
        store.clear()
        assertNull(store.load())
    }
}
