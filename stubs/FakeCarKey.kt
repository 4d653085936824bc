package com.ixrerex.carkey.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.BluetoothGattCharacteristicBuilder
import org.robolectric.shadows.BluetoothGattServiceBuilder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Stand-in for the car key, a BLE peripheral that can't be had here: the "Focus-Key-Secure" key played
 * on Robolectric's Bluetooth shadows. It advertises its name and service, accepts the GATT connection,
 * pairs, offers the command characteristic, acknowledges each write and keeps the commands it received.
 * Every GATT callback is posted to the main looper, as a real stack with a main-looper Handler does.
 */
class FakeCarKey(
    private val context: Context,
    private val serviceUuid: UUID = SERVICE_UUID,
    properties: Int = BluetoothGattCharacteristic.PROPERTY_WRITE,
    val address: String = "C0:FF:EE:00:00:01",
    private val name: String = "Focus-Key-Secure",
) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("ab312000-2f1e-467d-a1d5-7c81ee26c771")
        val COMMAND_UUID: UUID = UUID.fromString("ab312001-2f1e-467d-a1d5-7c81ee26c771")
    }

    private val main = Handler(Looper.getMainLooper())
    val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    /** The shadow adapter caches getRemoteDevice per address: the app gets this very instance. */
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val command: BluetoothGattCharacteristic = BluetoothGattCharacteristicBuilder.newBuilder()
        .setUuid(COMMAND_UUID).setProperties(properties)
        .setPermissions(BluetoothGattCharacteristic.PERMISSION_WRITE).build()
    private val service: BluetoothGattService = BluetoothGattServiceBuilder.newBuilder()
        .setUuid(serviceUuid).setServiceType(BluetoothGattService.SERVICE_TYPE_PRIMARY).build()
        .also { it.addCharacteristic(command) }

    /** The commands the key acknowledged, in order. */
    val received = mutableListOf<String>()
    var acceptBond = true
    var writeStatus = BluetoothGatt.GATT_SUCCESS
    /** false: writes are never acknowledged. */
    var ackWrites = true

    fun install(bonded: Boolean = false) {
        shadowOf(device).apply {
            setName(name)
            setType(BluetoothDevice.DEVICE_TYPE_LE)
            setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
            setCreatedBond(acceptBond)
            setGattConnectionInterceptor { gatt -> attach(gatt) }
        }
        // Replayed by the scanner shadow inside startScan when a filter matches.
        adapter.bluetoothLeScanner?.let { shadowOf(it).addScanResult(scanResult()) }
    }

    fun setBluetoothOn(on: Boolean) {
        shadowOf(adapter).setEnabled(on)
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
    }

    fun setBond(state: Int) {
        shadowOf(device).setBondState(state)
        broadcastBond(state)
    }

    private fun scanResult() = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50,
        SystemClock.elapsedRealtimeNanos())

    private fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.setGattCallback(Posting(shadow.gattCallback))
        shadow.notifyConnection(address)
    }

    private fun broadcastBond(state: Int) = context.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state))

    /** Posts every callback to the main looper and sends the bond broadcast that the shadow never sends. */
    private inner class Posting(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            main.post {
                val before = device.bondState
                app.onConnectionStateChange(gatt, status, newState)
                // createBond() on the shadow bonds at once and silently.
                if (newState == BluetoothProfile.STATE_CONNECTED && before != BluetoothDevice.BOND_BONDED &&
                    device.bondState == BluetoothDevice.BOND_BONDED) broadcastBond(BluetoothDevice.BOND_BONDED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            main.post { app.onServicesDiscovered(gatt, status) }
        }

        @Deprecated("framework signature")
        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, target: BluetoothGattCharacteristic, status: Int) {
            if (!ackWrites) return
            if (writeStatus == BluetoothGatt.GATT_SUCCESS) received += shadowOf(gatt).latestWrittenBytes.toString(Charsets.UTF_8)
            main.post { app.onCharacteristicWrite(gatt, target, writeStatus) }
        }
    }

    /** AD structures: the 128-bit service UUID list (0x07) and the complete local name (0x09). */
    private fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(serviceUuid.leastSignificantBits).putLong(serviceUuid.mostSignificantBits).array()
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        return byteArrayOf(17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }
}
