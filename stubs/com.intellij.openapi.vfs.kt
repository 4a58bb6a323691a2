// IntelliJ Platform stand-in.
package com.intellij.openapi.vfs

import java.nio.file.Path
import kotlin.io.path.*

data class VirtualFile(private val path: Path) {
    val isValid get() = path.isRegularFile()
    val extension get() = path.extension
    fun toNioPath() = path
}

object VirtualFileManager {
    fun getInstance() = this
    /**
     * Gives null for directories too, which the platform would find.
     */
    fun findFileByNioPath(path: Path) = VirtualFile(path.absolute().normalize()).takeIf { it.isValid }
}
