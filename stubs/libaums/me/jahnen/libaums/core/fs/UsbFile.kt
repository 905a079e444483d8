// Stand-in for libaums' UsbFile: a file or folder of the partition's folder.
package me.jahnen.libaums.core.fs

import java.io.File
import java.io.IOException

class UsbFile(internal val file: File) {
    val name: String get() = file.name
    val isDirectory: Boolean get() = file.isDirectory
    val length: Long get() = file.length()

    @Throws(IOException::class)
    fun listFiles(): Array<UsbFile> =
        (file.listFiles() ?: throw IOException("Cannot list ${file.name}")).map(::UsbFile).toTypedArray()
}
