/*
 * Admits one pending door command at a time and blocks new ones until two seconds after both its
 * begin and its finish; each begin needs a matching finish.
 */
package com.ixrerex.carkey.ble

import kotlin.math.max

class WriteGuard {
    private var availableAt = 0L
    var pending: DoorCommand? = null
        private set

    fun canBegin(now: Long): Boolean = pending == null && now >= availableAt

    fun begin(command: DoorCommand, eligible: Boolean, now: Long): Boolean {
        if (!eligible || !canBegin(now)) return false
        pending = command
        availableAt = now + COOLDOWN_MS
        return true
    }

    fun finish(now: Long): DoorCommand? {
        val command = pending ?: return null
        // For example, a begin at 1000 sets 3000, and a finish at 1500 gives max(3000, 3500) =
        // 3500.
        availableAt = max(availableAt, now + COOLDOWN_MS)
        pending = null
        return command
    }

    companion object {
        const val COOLDOWN_MS = 2_000L
    }
}
