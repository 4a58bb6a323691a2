// IntelliJ Platform stand-in.
package com.intellij.model.psi

import com.intellij.model.Symbol
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface PsiSymbolReference {
    fun getElement(): PsiElement
    fun getRangeInElement(): TextRange
    fun resolveReference(): Collection<Symbol>
}

interface PsiSymbolDeclaration {
    fun getDeclaringElement(): PsiElement
    fun getRangeInDeclaringElement(): TextRange
    fun getSymbol(): Symbol
}

interface PsiSymbolDeclarationProvider {
    fun getDeclarations(element: PsiElement, offsetInElement: Int): Collection<PsiSymbolDeclaration>
}

interface ImplicitReferenceProvider {
    fun getImplicitReference(element: PsiElement, offsetInElement: Int): PsiSymbolReference?
}
