/*
 * Holds one address with its Short rssi; equality compares both values.
 */
package com.fenletix.bluesurround.android.model

data class Device(val address: String, val rssi: Short)
