// IntelliJ Platform stand-in.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

object FileDocumentManager {
    private val documents = java.util.concurrent.ConcurrentHashMap<VirtualFile, Document>()
    fun getInstance() = this
    /**
     * Always reads the file once and keeps it; the platform gives null for binary files.
     */
    fun getDocument(file: VirtualFile): Document? = documents.computeIfAbsent(file) { Document(it.toNioPath().toFile().readText()) }
}
