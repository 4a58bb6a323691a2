/*
 * Finds declaration candidates at an offset for each language-server configuration that supports
 * go-to-definition on both the server and client side for the file. A real PSI element that a
 * configuration's syntax support marks as a definition becomes a single declaration covering the
 * whole element. Otherwise each configuration's navigation support filters the offset, and its
 * syntax support narrows it to a range whose text is cut from the file. Declarations keep
 * file-absolute ranges and convert them to element-relative ones only when asked, and their
 * symbols are built on demand with no element type.
 */
package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.model.Symbol
import com.intellij.model.psi.PsiSymbolDeclaration
import com.intellij.model.psi.PsiSymbolDeclarationProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.psi.isRealPsiFile
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri

/**
 * A [PsiSymbolDeclarationProvider] for language server definition elements.
 *
 * @see PsiSymbolDeclarationProvider
 * @see PsiSymbolDeclaration
 */
class LazyLanguageServerSymbolDeclarationProvider : PsiSymbolDeclarationProvider {
    override fun getDeclarations(
        element: PsiElement, offsetInElement: Int
    ): Collection<PsiSymbolDeclaration> {
        // A negative offset yields no declarations.
        if (offsetInElement < 0) {
            return emptyList()
        }

        val project = element.project
        // A URI is needed, so an element whose file has no virtual file yields nothing.
        val file = element.containingFile.virtualFile
            ?: return emptyList()
        val documentUri = DocumentUri.of(file)

        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.goToDefinition, ClientFeatures.TextDocument.goToDefinition)
        }

        if (configurations.isEmpty()) {
            return emptyList()
        }

        // The first configuration that recognizes the element as a definition wins. The return
        // inside the inline forEach exits getDeclarations itself.
        if (isRealPsiFile(element)) {
            configurations.forEach { configuration ->
                if (configuration.descriptor.clientCustomization.languageSyntaxSupport.isDefinition(element)) {
                    return listOf(
                        LazyLanguageServerSymbolDeclaration(
                            project,
                            configuration.id,
                            documentUri,
                            element,
                            element.textRange,
                            element.text
                        )
                    )
                }
            }
        }

        // This can yield one declaration per accepting configuration, so several may be returned
        // for the same offset.
        return configurations.mapNotNull { configuration ->
            val navigationSupport = configuration.descriptor.clientCustomization.navigationSupport

            if (!navigationSupport.isDefinitionSymbolCandidate(element, offsetInElement)) {
                return@mapNotNull null
            }

            val symbolTextRange = configuration.descriptor.clientCustomization.languageSyntaxSupport.findElementRange(
                element,
                offsetInElement,
            ) ?: return@mapNotNull null

            // The range is applied to the whole file's text, so findElementRange is expected to
            // return file-absolute offsets.
            val symbolText = symbolTextRange.substring(element.containingFile.text)

            LazyLanguageServerSymbolDeclaration(
                project,
                configuration.id,
                documentUri,
                element,
                symbolTextRange,
                symbolText
            )
        }
    }

    /**
     * The definition declaring element.
     *
     * @param project IntelliJ Project instance
     * @param configurationId the related language server configuration id
     * @param documentUri the related file URI
     * @param _declaringElement the declaring element (i.e. the original PSI)
     * @param symbolTextRange the symbol declaring element range (a sub-range of [declaringElement]) if applicable
     * @param symbolText the symbol's text
     */
    private data class LazyLanguageServerSymbolDeclaration(
        val project: Project,
        val configurationId: LanguageServerConfigurationId,
        val documentUri: DocumentUri,
        private val _declaringElement: PsiElement,
        val symbolTextRange: TextRange,
        val symbolText: String
    ) : PsiSymbolDeclaration {
        // PsiSymbolDeclaration
        override fun getDeclaringElement(): PsiElement {
            return _declaringElement
        }

        override fun getRangeInDeclaringElement(): TextRange {
            // Converts the stored file-absolute range to one relative to the element. For example,
            // a symbol at 120..125 inside an element starting at 100 gives 20..25.
            return symbolTextRange.shiftLeft(_declaringElement.textRange.startOffset)
        }

        override fun getSymbol(): Symbol {
            // A new symbol is built on each call. Its element type is always null here, so it only
            // equals target symbols that also have a null type.
            return LanguageServerSourceSymbol(
                project,
                configurationId,
                documentUri,
                symbolTextRange,
                symbolText,
                null
            )
        }
    }
}
