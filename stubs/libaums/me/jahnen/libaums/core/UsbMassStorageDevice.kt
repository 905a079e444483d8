// Stand-in for libaums' USB mass-storage device. A device is any UsbManager device with a
// mass-storage interface (class 8); its single partition is the folder
// <system property usb.storage.root>/<device name with '/' turned to '_'>.
package me.jahnen.libaums.core

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.partition.Partition
import java.io.File
import java.io.IOException

class UsbMassStorageDevice private constructor(
    private val usbManager: UsbManager,
    val usbDevice: UsbDevice,
) {
    var partitions: List<Partition> = emptyList()
        private set

    @Throws(IOException::class)
    fun init() {
        if (!usbManager.hasPermission(usbDevice)) throw IllegalStateException("Missing permission to access usb device")
        val root = File(System.getProperty("usb.storage.root", ""), usbDevice.deviceName.replace('/', '_'))
        if (!root.isDirectory) throw IOException("No readable partition on ${usbDevice.deviceName}")
        partitions = listOf(Partition(FileSystem(root)))
    }

    fun close() {
        // Only clears the list, where libaums also releases the USB interface and closes the
        // device connection.
        partitions = emptyList()
    }

    companion object {
        @JvmStatic
        fun getMassStorageDevices(context: Context): Array<UsbMassStorageDevice> {
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            return manager.deviceList.values
                .filter { device ->
                    (0 until device.interfaceCount).any {
                        // Only the interface class is checked here, whereas libaums also requires
                        // the SCSI subclass and the bulk-only protocol before accepting an
                        // interface.
                        device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                    }
                }
                .map { UsbMassStorageDevice(manager, it) }
                .toTypedArray()
        }
    }
}
