/*
 * Covers the ways the BLE manager refuses a key or drops a connection. Keys differ by service
 * UUID, characteristic properties, bonding, write status and acknowledgement. Each test checks the
 * message shown and that no device stays bound or connected.
 */
package com.ixrerex.carkey.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.ixrerex.carkey.stubs.FakeCarKey
import com.ixrerex.carkey.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The manager's refusals and error paths, through the app and the car key stand-in. */
@RunWith(RobolectricTestRunner::class)
class AndroidBleManagerTest {
    private val phone = Phone()

    /**
     * Starts the phone with the given key and binds it, tapping it by address.
     */
    private fun bind(key: FakeCarKey = FakeCarKey(phone.app)) = key.also {
        phone.start(it)
        phone.run("tap 连接设备; allow; tap C0:FF:EE:00:00:01")
    }

    @Test
    fun keyWithoutTheServiceOrTheWritePropertyIsRefused() {
        // The first key advertises a random service. The second, installed alongside, has a
        // read-only command characteristic.
        phone.start(FakeCarKey(phone.app, serviceUuid = UUID.randomUUID()))
        FakeCarKey(phone.app, properties = BluetoothGattCharacteristic.PROPERTY_READ, address = "C0:FF:EE:00:00:02").install()
        phone.run("tap 连接设备; allow")
        for (address in listOf("C0:FF:EE:00:00:01", "C0:FF:EE:00:00:02")) {
            phone.run("tap $address")
            phone.sees("所选设备不支持蓝牙车钥匙控制。", "尚未绑定设备。", "未连接")
        }
    }

    @Test
    fun anotherKeyIsRefusedWhileOneIsBound() {
        val other = FakeCarKey(phone.app, address = "C0:FF:EE:00:00:02")
        phone.start()
        other.install()
        // The first key stays bound after the disconnect, so the second is refused.
        phone.run("tap 连接设备; allow; tap C0:FF:EE:00:00:01; tap 断开连接; tap C0:FF:EE:00:00:02")
        phone.sees("请先解除原设备绑定。", "C0:FF:EE:00:00:01", "未连接")
    }

    @Test
    fun pairingRefusedOrCancelledDisconnects() {
        val key = bind(FakeCarKey(phone.app).apply { acceptBond = false })
        phone.sees("配对失败，请检查系统蓝牙设置。", "尚未绑定设备。")
        // Setting the key to BONDING makes the next connect wait for the system pairing. The
        // unpair that follows cancels it.
        key.setBond(BluetoothDevice.BOND_BONDING)
        phone.run("tap C0:FF:EE:00:00:01")
        phone.sees("正在连接", "请完成系统蓝牙配对。")
        phone.run("unpair")
        phone.sees("配对取消或失效，请重新连接。", "尚未绑定设备。")
    }

    @Test
    fun failedAndUnacknowledgedWritesDisconnectWithTheirMessage() {
        val key = bind()
        phone.run("tap 返回")
        key.writeStatus = BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
        phone.run("tap 解锁")
        phone.sees("认证失败，请在蓝牙设置中重新配对。 请确认车辆状态。", "未连接")
        // A status with no specific message is shown as its raw code.
        key.writeStatus = 133
        // Each wait of two seconds lets the send cooldown expire before the next try.
        phone.run("wait 2; tap 重新连接; tap 解锁")
        phone.sees("通过蓝牙发送指令失败（错误码 133）。 请确认车辆状态。")
        key.ackWrites = false
        // Unacknowledged writes time out within the eight seconds waited, and the result is
        // reported as unknown.
        phone.run("wait 2; tap 重新连接; tap 解锁; wait 8")
        phone.sees("写入超时，结果未知。请确认车辆状态。 结果未知，请确认车辆状态。", "未连接")
        // The key records a write only when it acknowledges it with success, so none of the three
        // failures show up.
        assertEquals(emptyList<String>(), key.received)
    }

    @Test
    fun scanEndsAfterTwelveSecondsWithNothingFound() {
        phone.start(FakeCarKey(phone.app, serviceUuid = UUID.randomUUID(), name = "Other"))
        phone.run("tap 连接设备; allow")
        phone.sees("[停止扫描]")
        // Still scanning at eleven seconds; the scan stops only at twelve.
        phone.run("wait 11")
        phone.sees("[停止扫描]")
        phone.run("wait 1")
        phone.sees("[扫描设备]", "未发现设备，请靠近后重试。")
    }

    @Test
    fun revokedPermissionTearsTheConnectionDown() {
        bind()
        // The revocation is noticed when the activity returns, and the connection is torn down
        // then.
        phone.run("revoke; leave; return")
        phone.sees("附近设备权限已撤销。", "未连接", "需要附近设备权限才能连接车钥匙。")
    }
}
