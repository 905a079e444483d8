// Stand-in for libaums' file system over a folder of this machine.
package me.jahnen.libaums.core.fs

import java.io.File

class FileSystem(root: File) {
    val rootDirectory: UsbFile = UsbFile(root)
}
