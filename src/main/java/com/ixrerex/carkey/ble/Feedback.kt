/*
 * A user-facing message, marked as an error only when isError is set.
 */
package com.ixrerex.carkey.ble

data class Feedback(val message: String, val isError: Boolean = false)
