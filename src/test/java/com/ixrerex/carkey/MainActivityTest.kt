/*
 * Runs the app's main tasks end to end through Phone. Each test sends tap, prompt, Bluetooth,
 * lifecycle and widget actions as text, then checks visible texts or buttons. Button labels are
 * bracketed, and inactive ones are marked disabled. `start` runs before each test as a fresh
 * install with Bluetooth on, no permission granted and an unpaired key. `events` holds only what
 * the last action asked the system for.
 */
package com.ixrerex.carkey

import android.appwidget.AppWidgetManager
import com.ixrerex.carkey.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job of the app, each run through MainActivity as a person uses it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone()

    @Before
    fun start() = phone.start()

    /**
     * Taps Connect, grants the permission prompt, then taps the key found by the scan.
     */
    private fun bind() = phone.run("tap 连接设备; allow; tap Focus-Key-Secure")

    @Test
    fun opensHomeAndNavigatesToSettingsAndBack() {
        // On first start, with no key bound, both door buttons are disabled.
        phone.sees("我的车辆", "未连接", "连接您的车钥匙，开始使用。", "[解锁] (disabled)", "[上锁] (disabled)", "[连接设备]")
        val home = phone.screen()
        phone.run("tap 设置")
        phone.sees("设置", "[扫描设备]", "[返回]")
        phone.run("tap 返回")
        // Going to settings and back must restore exactly the same screen.
        assertEquals(home, phone.screen())
    }

    @Test
    fun noticeAsksForThePermissionAndBluetoothAndReportsARefusal() {
        phone.sees("需要附近设备权限才能连接车钥匙。")
        phone.run("tap 授予权限; deny")
        phone.sees("需要附近设备权限。若已拒绝多次，请点击“应用权限设置”手动允许。")
        phone.run("tap 授予权限; allow")
        // Granting the permission starts a scan at once.
        phone.sees("[停止扫描]", "[Focus-Key-Secure C0:FF:EE:00:00:01]")
        phone.run("bluetooth off; tap 开启蓝牙; deny")
        phone.sees("蓝牙未开启，请开启蓝牙后再连接。")
        phone.run("tap 开启蓝牙; allow")
        phone.sees("[停止扫描]")
    }

    @Test
    fun scanFindsTheKeyAndEndsAfterTwelveSeconds() {
        phone.run("tap 连接设备; allow")
        phone.sees("[停止扫描]", "[Focus-Key-Secure C0:FF:EE:00:00:01]")
        // The scan ends by itself after twelve seconds.
        phone.run("wait 12")
        phone.sees("[扫描设备]", "扫描完成。")
        phone.run("tap 扫描设备; tap 停止扫描")
        phone.sees("[扫描设备]")
        // Leaving settings with back during a scan must stop it, since returning shows Scan again.
        phone.run("tap 扫描设备; back")
        phone.run("tap 设置")
        phone.sees("[扫描设备]")
    }

    @Test
    fun bindingConnectsPairsAndRemembersTheKeyAcrossARestart() {
        bind()
        phone.sees("Focus-Key-Secure", "已连接", "已就绪。", "[断开连接]")
        assertEquals(android.bluetooth.BluetoothDevice.BOND_BONDED, phone.key.device.bondState)
        // A restart closes and relaunches the activity. The stored key reconnects with no taps.
        phone.run("restart")
        phone.sees("已连接", "[解锁]", "[上锁]")
    }

    @Test
    fun unlockAndLockReachTheKeyAfterTheCooldown() {
        bind()
        phone.run("tap 返回; tap 解锁")
        phone.sees("UNLOCK 已发送，请确认车辆状态。", "[解锁] (disabled)")
        // The first Lock tap lands while the buttons are disabled and does nothing. Only the tap
        // after two seconds reaches the key.
        phone.run("tap 上锁; wait 2; tap 上锁")
        phone.sees("LOCK 已发送，请确认车辆状态。")
        assertEquals(listOf("UNLOCK", "LOCK"), phone.key.received)
    }

    @Test
    fun disconnectThenReconnect() {
        bind()
        phone.run("tap 断开连接")
        phone.sees("已断开。", "未连接", "[重新连接]")
        // Reconnect is offered on home as well as in settings.
        phone.run("tap 返回; tap 重新连接")
        phone.sees("已连接")
    }

    @Test
    fun forgetAsksFirstAndClearsTheStoredKey() {
        bind()
        phone.run("tap 解除绑定; tap 取消")
        phone.sees("Focus-Key-Secure")
        phone.run("tap 解除绑定")
        phone.sees("解除绑定？", "[取消]")
        // `tap` searches dialogs first, so this second tap hits the dialog's confirm button, not
        // the settings button with the same label.
        phone.run("tap 解除绑定")
        phone.sees("已解除绑定。", "尚未绑定设备。", "未连接")
        // The bind is gone after a restart, so the stored key was cleared.
        phone.run("restart")
        phone.sees("[连接设备]")
    }

    @Test
    fun settingsOpenTheSystemScreens() {
        phone.run("tap 设置; tap 应用权限设置")
        assertEquals(listOf("system screen: android.settings.APPLICATION_DETAILS_SETTINGS package:com.ixrerex.carkey"), phone.events)
        phone.run("tap 蓝牙设置")
        assertEquals(listOf("system screen: android.settings.BLUETOOTH_SETTINGS"), phone.events)
    }

    @Test
    fun addWidgetAsksTheLauncherToPinOrExplains() {
        phone.run("tap 设置; tap 添加解锁小组件")
        assertEquals(listOf("launcher asked to pin: UnlockWidgetProvider"), phone.events)
        phone.run("tap 添加上锁小组件")
        assertEquals(listOf("launcher asked to pin: LockWidgetProvider"), phone.events)
        // Once pinning is unsupported, the app explains how to add the widget by hand instead.
        shadowOf(AppWidgetManager.getInstance(phone.app)).setRequestPinAppWidgetSupported(false)
        phone.run("tap 添加上锁小组件")
        phone.sees("长按桌面，在小组件中添加 Carkey。")
    }

    @Test
    fun tappedWidgetReturnsHomeReconnectsAndSends() {
        phone.run("widget unlock")
        phone.sees("请先绑定设备。")
        bind()
        // A widget tap while disconnected brings the app to home, reconnects and sends.
        phone.run("tap 断开连接; widget lock")
        phone.sees("我的车辆", "LOCK 已发送，请确认车辆状态。")
        // Leaving and waiting three seconds lets the send cooldown pass before the second widget
        // command.
        phone.run("leave; wait 3; widget unlock")
        assertEquals(listOf("LOCK", "UNLOCK"), phone.key.received)
    }

    @Test
    fun bluetoothOffTearsDownAndOnIsReported() {
        bind()
        phone.run("bluetooth off")
        phone.sees("蓝牙已关闭。", "未连接", "蓝牙未开启，开启后才能连接车钥匙。")
        phone.run("bluetooth on")
        phone.sees("蓝牙已开启。")
        phone.run("tap 重新连接; unpair")
        phone.sees("配对取消或失效，请重新连接。")
        assertFalse(phone.screen().contains("已连接"))
    }
}
