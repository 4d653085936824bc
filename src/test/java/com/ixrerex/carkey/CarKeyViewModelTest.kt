/*
 * Checks that a widget command reports only the first requirement still missing. The order checked
 * is: a bound device, then the nearby-devices permission, then Bluetooth, then pairing. Each step
 * meets one more requirement and expects the next message.
 */
package com.ixrerex.carkey

import android.os.Looper
import com.ixrerex.carkey.ble.AndroidBleManager
import com.ixrerex.carkey.ble.DoorCommand
import com.ixrerex.carkey.ble.KeyDevice
import com.ixrerex.carkey.data.DeviceStore
import com.ixrerex.carkey.stubs.FakeCarKey
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarKeyViewModelTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sends LOCK, then drains the main looper so posted work updates the state before its feedback
     * is read.
     */
    private fun widgetFeedback(viewModel: CarKeyViewModel): String? {
        viewModel.widgetCommand(DoorCommand.LOCK)
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel.state.value.feedback?.message
    }

    @Test
    fun widgetCommandReportsTheFirstUnmetRequirement() {
        val key = FakeCarKey(app)
        // This view model is created before anything is stored, so no device is bound.
        assertEquals("请先绑定设备。", widgetFeedback(CarKeyViewModel(app).apply { foreground(true, false) }))
        DeviceStore(app).save(KeyDevice(key.address, "Focus-Key-Secure"))
        // A second view model is created after the save, so it starts with the stored key.
        val viewModel = CarKeyViewModel(app).apply { foreground(true, false) }
        assertEquals("请先授予附近设备权限。", widgetFeedback(viewModel))
        shadowOf(app).grantPermissions(*AndroidBleManager.REQUIRED_PERMISSIONS)
        assertEquals("请先开启蓝牙。", widgetFeedback(viewModel))
        // The key's device was never installed or paired, so the check stops at pairing.
        shadowOf(key.adapter).setEnabled(true)
        assertEquals("请先在应用中完成配对。", widgetFeedback(viewModel))
    }
}
