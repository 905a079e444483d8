// Stand-in for libaums' partition: it holds the file system.
package me.jahnen.libaums.core.partition

import me.jahnen.libaums.core.fs.FileSystem

class Partition(val fileSystem: FileSystem)
