/*
 * Wraps a document's URI string, built from a file's NIO path and resolved back to its PSI file or
 * document.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.*
import com.intellij.psi.PsiManager
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import java.net.URI
import java.nio.file.Path

data class DocumentUri(val uri: String) {
    fun findDocument(project: Project) = findPsiFile(project)?.fileDocument
    /**
     * Null when the file is not found; Path.of throws for a URI whose scheme has no installed file
     * system provider.
     */
    fun findPsiFile(project: Project) =
        VirtualFileManager.getInstance().findFileByNioPath(Path.of(URI(uri)))?.let { PsiManager.getInstance(project).findFile(it) }

    companion object {
        fun of(file: VirtualFile) = DocumentUri(file.toNioPath().toUri().toString())
        fun versioned(file: VirtualFile) = FileDocumentManager.getInstance().getDocument(file)?.let { versioned(file, it) }
        /**
         * The version is the document's modification stamp cut to Int, so it changes with each
         * edit.
         */
        fun versioned(file: VirtualFile, document: Document) = VersionedTextDocumentIdentifier(of(file).uri, document.modificationStamp.toInt())
    }
}
