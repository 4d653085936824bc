package com.ixrerex.carkey

import com.ixrerex.carkey.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a job of the app, each run through MainActivity as a person uses it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone()

    @Before
    fun start() = phone.start()

    @Test
    fun opensHomeAndNavigatesToSettingsAndBack() {
        val home = phone.screen()
        assertTrue(home.containsAll(listOf("我的车辆", "未连接", "连接您的车钥匙，开始使用。", "[解锁] (disabled)", "[上锁] (disabled)", "[连接设备]")))
        phone.run("tap 设置")
        assertTrue("[扫描设备]" in phone.screen())
        phone.run("tap 返回")
        assertEquals(home, phone.screen())
    }
}
