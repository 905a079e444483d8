// Stand-in for libaums' UsbFileInputStream: reads the file's bytes.
package me.jahnen.libaums.core.fs

import java.io.FileInputStream
import java.io.FilterInputStream

class UsbFileInputStream(file: UsbFile) : FilterInputStream(FileInputStream(file.file))
