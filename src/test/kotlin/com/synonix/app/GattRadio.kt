/*
 * Replaces Robolectric's GATT server and client shadows so that a test sees the bytes sent over
 * GATT. Server notifications go to notified and client writes go to written, each as a copy, and
 * every call reports GATT_SUCCESS without reaching a device. All of this state sits in the
 * companion objects, so it is shared across instances and tests and is never reset here; tests
 * assign the callbacks themselves.
 */
package com.synonix.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer

/** Robolectric's GATT server shadow, plus what the server notifies and a list of the servers opened. */
@Implements(BluetoothGattServer::class)
class RadioGattServer : ShadowBluetoothGattServer() {
    /**
     * Robolectric fills this with the real server object that this shadow is attached to.
     */
    @RealObject private lateinit var server: BluetoothGattServer

    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        // Records the server on every addService call, so a server that adds two services is
        // listed twice.
        servers += server
        return super.addService(service)
    }

    @Implementation
    protected fun notifyCharacteristicChanged(
        device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray,
    ): Int {
        // Copies the value so that later changes to the caller's array cannot alter what the test
        // holds.
        notified(device, value.copyOf())
        return BluetoothGatt.GATT_SUCCESS
    }

    companion object {
        val servers = mutableListOf<BluetoothGattServer>()
        var notified: (BluetoothDevice, ByteArray) -> Unit = { _, _ -> }
    }
}

/** Robolectric's GATT client shadow, handing what the client writes to [written]. */
@Implements(BluetoothGatt::class)
class RadioGatt : ShadowBluetoothGatt() {
    @RealObject private lateinit var gatt: BluetoothGatt

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        // Hands over a copy of the written value, then reports success without sending anything.
        written(gatt, value.copyOf())
        return BluetoothGatt.GATT_SUCCESS
    }

    companion object {
        var written: (BluetoothGatt, ByteArray) -> Unit = { _, _ -> }
    }
}
