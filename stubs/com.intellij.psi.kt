// IntelliJ Platform stand-in.
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
    val project: Project
    val containingFile: PsiFile
    val text get() = containingFile.fileDocument.text
    val textRange get() = TextRange(0, textLength)
    val textLength get() = text.length
}

interface PsiNameIdentifierOwner : PsiElement

data class PsiFile(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
    val isValid get() = virtualFile.isValid
    val fileDocument get() = FileDocumentManager.getDocument(virtualFile)!!
    override val containingFile get() = this
    /**
     * Returns the file itself for any in-range offset, where the platform returns the leaf element
     * there.
     */
    fun findElementAt(offset: Int) = takeIf { offset in 0 until textLength }
}

class PsiManager(private val project: Project) {
    fun findFile(file: VirtualFile) = PsiFile(project, file)
    companion object { fun getInstance(project: Project) = PsiManager(project) }
}

object PsiDocumentManager {
    fun getInstance(project: Project) = this
    fun getDocument(file: PsiFile) = file.fileDocument
}
