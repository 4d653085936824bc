/*
 * Runs a Bluetooth LE car-key session and publishes its status as a StateFlow of CarKeyState.
 * Control moves through a Phase machine: startScan fills the device list, connect opens a GATT
 * link, and the GATT callback goes to PAIRING when the peer is not bonded or to DISCOVERING when
 * it is. onServicesDiscovered then finds the writable command characteristic, saves the device
 * through store and enters READY, after which send writes a command's UTF-8 wire value. One shared
 * timeout coroutine bounds each stage, and every failure ends in disconnectWith, which resets the
 * phase, closes GATT and sets feedback. A broadcast receiver registered in init follows adapter
 * and bond changes, and close marks the manager closed and unregisters that receiver.
 */
package com.ixrerex.carkey.ble

import android.Manifest
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock

import com.ixrerex.carkey.R
import com.ixrerex.carkey.data.DeviceStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AndroidBleManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val store: DeviceStore,
) {
    /**
     * Null when the device has no Bluetooth; bluetoothAvailable in the state is derived only from
     * this.
     */
    private val adapter: BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter
    private val keyguard = context.getSystemService(KeyguardManager::class.java)
    /**
     * Scan results are posted here and the GATT callbacks are delivered here, so those paths touch
     * the fields below on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val mutableState = MutableStateFlow(
        CarKeyState(boundDevice = store.load())
    )
    val state: StateFlow<CarKeyState> = mutableState.asStateFlow()

    /**
     * Identity of the live scan; a callback that is no longer this object drops its results.
     */
    private var scanCallback: ScanCallback? = null
    private var scanner: BluetoothLeScanner? = null
    private var scanTimeout: Job? = null
    private var gatt: BluetoothGatt? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * One timer shared by connect, pairing, discovery and write; arming a new one cancels the
     * previous one, so only the latest stage's deadline is live.
     */
    private var operationTimeout: Job? = null
    private var cooldown: Job? = null
    private val writeGuard = WriteGuard()
    /**
     * Set by close; the GATT callbacks, posted scan results and the receiver ignore events once
     * true.
     */
    private var closed = false
    /**
     * Limits the automatic reconnect in setForeground to one try; startScan and connect also set
     * it, so a manual action suppresses the automatic one.
     */
    private var openingConnectionAttempted = false
    private var phase = Phase.IDLE
    /**
     * Copied from connect so the GATT callback can refuse to start pairing when an existing bond
     * was demanded.
     */
    private var requireExistingBond = false

    fun setForeground(foreground: Boolean, autoConnect: Boolean = true) {
        mutableState.update { it.copy(foreground = foreground) }
        if (!foreground) stopScan()
        refreshEnvironment()
        // Environment is refreshed first so permissionsGranted is current. Example: the first
        // setForeground(true) with permissions and a stored boundDevice calls reconnect; later
        // calls skip it. If permissions are missing the flag stays false, so a later foreground
        // call can still try.
        if (foreground && autoConnect && !openingConnectionAttempted && mutableState.value.permissionsGranted) {
            openingConnectionAttempted = true
            if (mutableState.value.boundDevice != null) reconnect()
        }
    }

    fun refreshEnvironment() {
        val permissionsGranted = REQUIRED_PERMISSIONS.all { permission ->
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
        // Without permissions the adapter is not queried and Bluetooth counts as disabled; a
        // SecurityException from isEnabled also counts as disabled.
        val enabled = permissionsGranted &&
            try {
                adapter?.isEnabled == true
            } catch (_: SecurityException) {
                false
            }
        mutableState.update {
            it.copy(
                bluetoothAvailable = adapter != null,
                bluetoothEnabled = enabled,
                permissionsGranted = permissionsGranted,
            )
        }
        // Revoked permissions while a GATT link exists tear the link down with an error.
        if (!permissionsGranted && gatt != null) disconnectWith("附近设备权限已撤销。", true)
    }

    fun report(message: String, error: Boolean = true) {
        mutableState.update { it.copy(feedback = Feedback(message, error)) }
    }

    private fun environmentReady(): Boolean {
        refreshEnvironment()
        val current = mutableState.value
        // Conditions are checked in this order and only the first failure is reported. Example:
        // foreground with the keyguard locked gives the unlock message even when Bluetooth is also
        // off.
        val problem = when {
            !current.foreground || keyguard.isKeyguardLocked -> "请解锁手机，并在应用前台操作。"
            !current.bluetoothAvailable -> context.getString(R.string.ble_unavailable)
            !current.permissionsGranted -> "请授予附近设备权限。"
            !current.bluetoothEnabled -> "请先开启蓝牙。"
            else -> null
        }
        if (problem != null) report(problem)
        return problem == null
    }

    @SuppressLint("MissingPermission")
    fun startScan() {
        if (!environmentReady()) return
        openingConnectionAttempted = true
        // A scan is refused while any connection phase is active; stopScan then ends a previous
        // scan so only one callback is current.
        if (phase != Phase.IDLE) return report("请先断开连接。")
        stopScan()
        guarded {
            val leScanner = adapter?.bluetoothLeScanner ?: return report("扫描不可用，请重新开启蓝牙。")
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Results are moved onto the main thread; the identity check drops results
                    // from a callback already stopped or replaced.
                    handler.post {
                        if (scanCallback !== this || closed) return@post
                        guarded {
                            val record = result.scanRecord
                            val advertisesService = record?.serviceUuids?.any { it.uuid == CarKeyProtocol.SERVICE_UUID } == true
                            // A result with neither a record name nor a device name falls back to
                            // DEVICE_NAME, so it passes the name test below and is kept.
                            val named = record?.deviceName ?: result.device.name ?: CarKeyProtocol.DEVICE_NAME
                            if (!advertisesService && named != CarKeyProtocol.DEVICE_NAME) return@guarded
                            // advertisesService is sticky per address: once a result showed the
                            // service UUID, later results without it keep the flag true.
                            val existing = mutableState.value.devices.firstOrNull { it.address == result.device.address }
                            val device = KeyDevice(
                                address = result.device.address,
                                name = named,
                                advertisesService = advertisesService || existing?.advertisesService == true,
                            )
                            // The entry for the address is replaced and moved to the end, then the
                            // stable sort puts service-advertising devices first while keeping
                            // arrival order inside each group.
                            mutableState.update { current ->
                                current.copy(devices = (current.devices.filterNot { it.address == device.address } + device)
                                    .sortedByDescending { it.advertisesService })
                            }
                        }
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    handler.post {
                        if (scanCallback !== this || closed) return@post
                        stopScan()
                        report("扫描失败（$errorCode），请稍后重试。")
                    }
                }
            }
            // The scanner reports results that match any one of these filters.
            val filters = listOf(
                ScanFilter.Builder().setServiceUuid(ParcelUuid(CarKeyProtocol.SERVICE_UUID)).build(),
                ScanFilter.Builder().setDeviceName(CarKeyProtocol.DEVICE_NAME).build(),
            )
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            scanner = leScanner
            scanCallback = callback
            // The device list and feedback are cleared before the scan starts, so the list only
            // holds results from this scan.
            mutableState.update { it.copy(scanning = true, devices = emptyList(), feedback = null) }
            leScanner.startScan(filters, settings, callback)
            // The scan ends by itself after 12 s and reports whether any device was found.
            scanTimeout = scope.launch {
                delay(12_000)
                stopScan()
                val count = mutableState.value.devices.size
                report(if (count == 0) "未发现设备，请靠近后重试。" else "扫描完成。", error = false)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Can be called with no scan running; it then only clears the fields and sets scanning to
        // false.
        scanTimeout?.cancel()
        scanTimeout = null
        val callback = scanCallback
        val leScanner = scanner
        // Fields are cleared before stopScan is called, so posted results arriving afterwards fail
        // the identity check.
        scanCallback = null
        scanner = null
        mutableState.update { it.copy(scanning = false) }
        if (callback != null && leScanner != null) {
            try {
                leScanner.stopScan(callback)
            } catch (_: SecurityException) {
                report("附近设备权限已撤销，扫描已停止。")
            } catch (_: IllegalStateException) {
                report("蓝牙已关闭，扫描已停止。")
            }
        }
    }

    fun reconnect(requireExistingBond: Boolean = false) {
        val device = mutableState.value.boundDevice ?: return report("请先绑定设备。")
        connect(device, requireExistingBond)
    }

    fun isBoundDevicePaired(): Boolean {
        val address = mutableState.value.boundDevice?.address
        // A missing or malformed address gives false without touching the adapter.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) return false
        var paired = false
        // If the adapter throws, guarded turns it into a disconnect and the result stays false.
        guarded {
            paired = adapter?.getRemoteDevice(address)?.bondState == BluetoothDevice.BOND_BONDED
        }
        return paired
    }

    @SuppressLint("MissingPermission")
    fun connect(device: KeyDevice, requireExistingBond: Boolean = false) {
        if (!environmentReady()) return
        openingConnectionAttempted = true
        // A connect during an active phase returns silently, without feedback.
        if (phase != Phase.IDLE) return
        val bound = mutableState.value.boundDevice?.address
        // Only the bound address, or any address when nothing is bound, may be connected.
        if (bound != null && bound != device.address) return report("请先解除原设备绑定。")
        stopScan()
        guarded {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, reported
            // here as an invalid identifier.
            val remote = try {
                adapter?.getRemoteDevice(device.address)
            } catch (_: IllegalArgumentException) {
                return report("设备标识无效，请重新绑定。")
            } ?: return report("蓝牙设备不可用。")
            // With requireExistingBond, an unbonded peer is refused before any GATT link is
            // opened.
            if (requireExistingBond && remote.bondState != BluetoothDevice.BOND_BONDED) {
                return report("请先在应用中完成配对。")
            }
            this.requireExistingBond = requireExistingBond
            phase = Phase.CONNECTING
            mutableState.update {
                it.copy(
                    connection = ConnectionState.CONNECTING,
                    connectionDetail = "正在通过蓝牙连接车钥匙…",
                    activeDevice = device,
                    feedback = null,
                )
            }
            // Direct connection (autoConnect false) over LE with the 1M PHY; callbacks arrive on
            // handler.
            gatt = remote.connectGatt(
                context,
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE,
                BluetoothDevice.PHY_LE_1M_MASK,
                handler,
            )
            if (gatt == null) return disconnectWith("无法建立蓝牙连接，请重试。", true)
            // 20 s covers connecting; discovery or pairing later replaces this timer.
            armTimeout(20_000, "连接超时，请靠近设备后重试。")
        }
    }

    @SuppressLint("MissingPermission")
    private fun discoverServices() {
        phase = Phase.DISCOVERING
        mutableState.update { it.copy(connectionDetail = "正在检查车钥匙的蓝牙服务…") }
        // The timer is armed before discovery starts, so a false return below tears down right
        // away and a discovery that never answers ends after 15 s.
        armTimeout(15_000, "读取车钥匙的蓝牙服务超时，请重新连接。")
        if (gatt?.discoverServices() != true) disconnectWith("无法开始读取车钥匙的蓝牙服务，请重新连接。", true)
    }

    @SuppressLint("MissingPermission")
    fun send(command: DoorCommand) {
        if (!environmentReady()) return
        guarded {
            val current = gatt ?: return report("请先连接设备。")
            val target = characteristic ?: return report("请先连接设备。")
            // gatt and characteristic can exist while the phase is not READY, so the phase is
            // checked as well.
            if (phase != Phase.READY) return report("请先连接设备。")
            // A bond lost since discovery ends the link instead of sending an unauthenticated
            // write.
            if (current.device.bondState != BluetoothDevice.BOND_BONDED) {
                return disconnectWith("系统配对已失效，请重新配对。", true)
            }
            // writeGuard.begin decides from the command, canSend and the current time whether a
            // write may start; a refusal returns with no feedback.
            if (!writeGuard.begin(command, mutableState.value.canSend, SystemClock.elapsedRealtime())) return
            mutableState.update {
                it.copy(busy = true, feedback = Feedback("正在发送 ${command.wireValue}…"))
            }
            // The timer is armed before the write, so a write that is never acknowledged ends in
            // disconnectWith after 8 s, and its message says the result is unknown because a write
            // is pending.
            armTimeout(8_000, "写入超时，结果未知。请确认车辆状态。")
            val requested = current.write(target, command.wireValue.toByteArray(Charsets.UTF_8))
            // A refused write goes through disconnectWith while writeGuard still holds it, so the
            // message adds the unknown-result note.
            if (!requested) disconnectWith("写入失败，请重新连接。", true)
        }
    }

    @SuppressLint("MissingPermission")
    private fun BluetoothGatt.write(target: BluetoothGattCharacteristic, bytes: ByteArray): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the call returns a status code, and only SUCCESS counts as queued.
            writeCharacteristic(target, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                // Before API 33 the bytes travel on the characteristic object itself and the call
                // returns a Boolean.
                target.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                target.value = bytes
                writeCharacteristic(target)
            }
        }

    private fun finishWrite(): DoorCommand? {
        // When writeGuard.finish yields null, the cooldown is left as it is and null is returned.
        val command = writeGuard.finish(SystemClock.elapsedRealtime()) ?: return null
        cooldown?.cancel()
        // busy stays true for 2 000 ms after each acknowledgement as a cooldown. A newer
        // finish replaces the pending reset.
        cooldown = scope.launch {
            delay(WriteGuard.COOLDOWN_MS)
            mutableState.update { it.copy(busy = false) }
        }
        return command
    }

    private fun armTimeout(milliseconds: Long, message: String) {
        operationTimeout?.cancel()
        // When it fires, the timer always tears the link down with an error.
        operationTimeout = scope.launch {
            delay(milliseconds)
            disconnectWith(message, true)
        }
    }

    fun disconnect() {
        stopScan()
        disconnectWith("已断开。", error = false)
    }

    @SuppressLint("MissingPermission")
    fun forgetDevice() {
        stopScan()
        // The link is dropped before store.clear, then the bound device and the device list are
        // cleared.
        disconnectWith("已解除绑定。", error = false)
        store.clear()
        mutableState.update {
            it.copy(
                boundDevice = null,
                devices = emptyList(),
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun disconnectWith(message: String, error: Boolean) {
        // Sampled before finishWrite. Example: a link lost while a write is pending gets the
        // unknown-result note appended and is shown as an error even when error is false.
        val pending = writeGuard.pending != null
        finishWrite()
        operationTimeout?.cancel()
        operationTimeout = null
        characteristic = null
        phase = Phase.IDLE
        val oldGatt = gatt
        // gatt is cleared before disconnect, so callbacks still arriving for the old link fail
        // their current !== gatt check.
        gatt = null
        if (oldGatt != null) {
            try {
                oldGatt.disconnect()
            } catch (_: SecurityException) {
                mutableState.update { current -> current.copy(permissionsGranted = false) }
            } finally {
                // close runs in finally, so the old link is released even when disconnect throws.
                try {
                    oldGatt.close()
                } catch (_: SecurityException) {
                    mutableState.update { current -> current.copy(permissionsGranted = false) }
                }
            }
        }
        // Also runs when nothing was connected, so it can serve as a plain reset with feedback.
        mutableState.update {
            it.copy(
                connection = ConnectionState.DISCONNECTED,
                connectionDetail = "车钥匙未连接。",
                activeDevice = null,
                feedback = Feedback(
                    message = if (pending) "$message 结果未知，请确认车辆状态。" else message,
                    isError = error || pending,
                ),
            )
        }
    }

    // Turns Bluetooth permission and adapter failures into a disconnect with feedback.
    private inline fun guarded(action: () -> Unit) {
        // Being inline, a return inside action leaves the calling function. After a
        // SecurityException, permissionsGranted is set to false after disconnectWith has run, so
        // it stays false.
        try {
            action()
        } catch (_: SecurityException) {
            stopScan()
            disconnectWith("请在应用设置中允许附近设备权限。", true)
            mutableState.update { it.copy(permissionsGranted = false) }
        } catch (_: IllegalStateException) {
            stopScan()
            disconnectWith("蓝牙不可用，请重新开启蓝牙。", true)
        }
    }

    /**
     * Each callback first checks closed and that it belongs to the current gatt, so events from a
     * replaced or closed link are ignored.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(current: BluetoothGatt, status: Int, newState: Int) {
            if (closed || current !== gatt) return
            guarded {
                // A non-success status ends the link whatever newState reports.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return@guarded disconnectWith("蓝牙连接失败（$status），请重新连接。", true)
                }
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    return@guarded disconnectWith("车钥匙连接已断开，请手动重新连接。", true)
                }
                // Only the first connect in CONNECTING continues: a bonded peer goes straight to
                // discovery, and an unbonded one either fails (requireExistingBond) or enters
                // PAIRING.
                if (newState == BluetoothProfile.STATE_CONNECTED && phase == Phase.CONNECTING) {
                    if (current.device.bondState == BluetoothDevice.BOND_BONDED) discoverServices()
                    else {
                        if (requireExistingBond) {
                            return@guarded disconnectWith("配对已失效，请在应用中重新配对。", true)
                        }
                        phase = Phase.PAIRING
                        mutableState.update {
                            it.copy(
                                connectionDetail = "请完成系统蓝牙配对。",
                            )
                        }
                        armTimeout(60_000, "配对超时，请重新连接。")
                        // createBond is called only for BOND_NONE; during BOND_BONDING the code
                        // waits for the receiver's BONDED event, which starts discovery.
                        if (current.device.bondState == BluetoothDevice.BOND_NONE && !current.device.createBond()) {
                            disconnectWith("配对失败，请检查系统蓝牙设置。", true)
                        }
                    }
                }
            }
        }

        override fun onServicesDiscovered(current: BluetoothGatt, status: Int) {
            // The phase check ignores discovery results outside DISCOVERING.
            if (closed || current !== gatt || phase != Phase.DISCOVERING) return
            guarded {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return@guarded disconnectWith("无法读取车钥匙的蓝牙服务（错误码 $status），请重新连接。", true)
                }
                val found = current.getService(CarKeyProtocol.SERVICE_UUID)
                    ?.getCharacteristic(CarKeyProtocol.COMMAND_UUID)
                // The characteristic needs PROPERTY_WRITE, which is the type send uses; a
                // characteristic that allows only write-without-response is rejected.
                if (found == null || found.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0) {
                    return@guarded disconnectWith("所选设备不支持蓝牙车钥匙控制。", true)
                }
                // The bond is checked again because it can be lost between pairing and discovery.
                if (current.device.bondState != BluetoothDevice.BOND_BONDED) {
                    return@guarded disconnectWith("蓝牙配对未完成。", true)
                }
                operationTimeout?.cancel()
                characteristic = found
                phase = Phase.READY
                // Only here is the device saved and made the bound device, so a link that never
                // reaches READY leaves the store unchanged.
                mutableState.value.activeDevice?.let { active ->
                    store.save(active)
                    mutableState.update { state ->
                        state.copy(
                            connection = ConnectionState.CONNECTED,
                            connectionDetail = "已就绪。",
                            boundDevice = active,
                            feedback = null,
                        )
                    }
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(
            current: BluetoothGatt,
            target: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // Acks for another characteristic, or with no write pending (for example after a
            // timeout teardown), are ignored.
            if (closed || current !== gatt || target !== characteristic || writeGuard.pending == null) return
            operationTimeout?.cancel()
            // finishWrite starts the busy cooldown; when it yields no command, nothing is
            // reported.
            val command = finishWrite() ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                report("${command.wireValue} 已发送，请确认车辆状态。", error = false)
            } else {
                // The three authentication statuses get a re-pair message; every other status
                // reports its code, and both cases end the link.
                val detail = when (status) {
                    BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION,
                    BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION,
                    BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION,
                    -> "认证失败，请在蓝牙设置中重新配对。"
                    else -> "通过蓝牙发送指令失败（错误码 $status）。"
                }
                disconnectWith("$detail 请确认车辆状态。", true)
            }
        }

        override fun onServiceChanged(current: BluetoothGatt) {
            // The cached characteristic may no longer match the peer's services, so the link is
            // dropped.
            if (!closed && current === gatt) disconnectWith("车钥匙的蓝牙服务已变化，请重新连接。", true)
        }
    }

    fun close() {
        // closed is set first, so callbacks caused by the teardown below are ignored. close should
        // run once, because unregisterReceiver throws IllegalArgumentException for a receiver that
        // is no longer registered.
        closed = true
        stopScan()
        disconnectWith("连接已关闭。", false)
        cooldown?.cancel()
        context.unregisterReceiver(receiver)
    }

    private val receiver = object : BroadcastReceiver() {
        // Registered without a handler, so onReceive runs on the main thread, like the GATT
        // callbacks.
        override fun onReceive(receiverContext: Context, intent: Intent) {
            if (closed) return
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    refreshEnvironment()
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        // Teardown starts on TURNING_OFF, before the adapter is fully off; an
                        // ERROR or other state only refreshes the environment.
                        BluetoothAdapter.STATE_OFF,
                        BluetoothAdapter.STATE_TURNING_OFF,
                        -> {
                            stopScan()
                            disconnectWith("蓝牙已关闭。", error = true)
                        }
                        BluetoothAdapter.STATE_ON -> {
                            val permissionsGranted = mutableState.value.permissionsGranted
                            val message = if (permissionsGranted) "蓝牙已开启。" else "需要附近设备权限。"
                            report(message = message, error = !permissionsGranted)
                        }
                    }
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    try {
                        @Suppress("DEPRECATION")
                        val changed = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        // Bond changes for devices other than the current GATT peer are ignored.
                        if (changed?.address != gatt?.device?.address) return
                        val bondState = changed?.bondState
                        // BONDED in PAIRING continues to discovery; BOND_NONE in any active phase,
                        // such as a cancelled pairing or a removed bond, tears down.
                        if (bondState == BluetoothDevice.BOND_BONDED && phase == Phase.PAIRING) {
                            discoverServices()
                        } else if (bondState == BluetoothDevice.BOND_NONE && phase != Phase.IDLE) {
                            disconnectWith("配对取消或失效，请重新连接。", true)
                        }
                    } catch (_: SecurityException) {
                        stopScan()
                        disconnectWith("请在应用设置中允许附近设备权限。", true)
                        mutableState.update {
                            it.copy(permissionsGranted = false)
                        }
                    } catch (_: IllegalStateException) {
                        stopScan()
                        disconnectWith("蓝牙不可用，请重新开启蓝牙。", true)
                    }
                }
            }
        }
    }

    /**
     * Property initializers and init run in declaration order, so receiver and gattCallback
     * declared above already exist here.
     */
    init {
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        refreshEnvironment()
    }

    /**
     * Normal order is IDLE, CONNECTING, PAIRING when needed, DISCOVERING, READY; every failure
     * goes back to IDLE through disconnectWith.
     */
    private enum class Phase { IDLE, CONNECTING, PAIRING, DISCOVERING, READY }

    companion object {
        /**
         * Both permissions must be granted for permissionsGranted to be true in
         * refreshEnvironment.
         */
        val REQUIRED_PERMISSIONS: Array<String> = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
    }
}
