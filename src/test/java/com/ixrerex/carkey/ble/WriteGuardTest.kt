/*
 * Exercises WriteGuard's three refusals: ineligible, a write already pending, and within the
 * cooldown. It also checks that finish hands back the pending command once.
 */
package com.ixrerex.carkey.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WriteGuardTest {
    @Test
    fun refusesWhenNotEligibleWhilePendingAndWithinTheCooldown() {
        val guard = WriteGuard()
        // An ineligible begin is refused and leaves nothing pending.
        assertFalse(guard.begin(DoorCommand.LOCK, eligible = false, now = 0))
        assertTrue(guard.begin(DoorCommand.LOCK, eligible = true, now = 0))
        // Even ten seconds later, a second write is refused while LOCK is still pending.
        assertFalse(guard.begin(DoorCommand.UNLOCK, eligible = true, now = 10_000))
        assertEquals(DoorCommand.LOCK, guard.finish(now = 500))
        // Finish returns the pending command only once; a repeat returns null.
        assertNull(guard.finish(now = 600))
        // finish at 500 pushed the deadline from 2 000 to 2 500.
        assertFalse(guard.begin(DoorCommand.UNLOCK, eligible = true, now = 2_499))
        assertTrue(guard.begin(DoorCommand.UNLOCK, eligible = true, now = 2_500))
    }
}
