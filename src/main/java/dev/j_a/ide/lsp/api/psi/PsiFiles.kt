/*
 * A file whose element at offset 0 spans its whole text, or an empty file, counts as
 * single-element.
 */
package dev.j_a.ide.lsp.api.psi

import com.intellij.psi.*

fun PsiFile.isSingleElementFile() = (findElementAt(0)?.textLength ?: 0) == textLength

fun isRealPsiFile(element: PsiElement) = !element.containingFile.isSingleElementFile()
