/*
 * The three phases of the key link; CarKeyState starts at DISCONNECTED.
 */
package com.ixrerex.carkey.ble

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
