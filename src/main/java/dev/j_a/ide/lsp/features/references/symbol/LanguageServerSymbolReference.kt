/*
 * Turns a declaration found at an editor offset into an implicit reference whose targets come from
 * the language server's definition request. The provider reuses the lazy declaration provider to
 * find the symbol under the offset. It converts that symbol's start offset into a server position
 * and asks the server for definitions, keeping only a URI and range from each answer. The
 * reference stores those ranges as fetched. Resolving it later maps each range to a target symbol
 * by reading the target document and PSI, so resolution expects a background thread holding read
 * access.
 */
package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.model.Symbol
import com.intellij.model.psi.ImplicitReferenceProvider
import com.intellij.model.psi.PsiSymbolReference
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.features.definition.DocumentUriRange
import dev.j_a.ide.lsp.api.psi.isSingleElementFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.isZeroRange
import dev.j_a.ide.lsp.positionEncoding.offsetToPosition
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlin.coroutines.coroutineContext
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier

/** Resolves a declared symbol by the server's `textDocument/definition`. */
class LanguageServerImplicitReferenceProvider : ImplicitReferenceProvider {
    override fun getImplicitReference(element: PsiElement, offsetInElement: Int): PsiSymbolReference? {
        // Only the first declaration is used, and without one there is no implicit reference.
        val declaration = LazyLanguageServerSymbolDeclarationProvider().getDeclarations(element, offsetInElement).firstOrNull() ?: return null
        // The cast relies on the lazy declaration's getSymbol, which builds a
        // LanguageServerSourceSymbol.
        val symbol = declaration.getSymbol() as LanguageServerSourceSymbol
        val configuration = symbol.configurationId.find(symbol.project) ?: return null
        configuration.sync(element.containingFile.virtualFile)
        // The request position comes from the start of the symbol's range, not from
        // offsetInElement, and is converted with the configuration's position encoding.
        val position = offsetToPosition(configuration.positionEncoding, element.containingFile.fileDocument, symbol.range.startOffset)
        // The server may answer with either Location or LocationLink lists. Both are reduced to a
        // URI plus range, with links contributing their targetRange. A null response stays null
        // through the safe call.
        val definitions = runBlockingCancellable { configuration.server.textDocumentService.definition(DefinitionParams(TextDocumentIdentifier(symbol.documentUri.uri), position)).await() }?.map(
            { it.map { location -> DocumentUriRange(DocumentUri(location.uri), location.range) } },
            { it.map { link -> DocumentUriRange(DocumentUri(link.targetUri), link.targetRange) } }
        )
        if (definitions.isNullOrEmpty()) return null
        // The range in the element comes from the declaration, already shifted to be relative to
        // the element's start.
        return LanguageServerSymbolReference(symbol.project, configuration.id, element, declaration.getRangeInDeclaringElement(), definitions)
    }
}

/**
 * Describes a definition target by project, configuration, document and file-offset range. Because
 * it is a data class, equal fields give equal symbols. elementType is only set when a name had to
 * be looked up.
 */
data class LanguageServerTargetSymbol(
    val project: Project, val configurationId: LanguageServerConfigurationId, val documentUri: DocumentUri,
    val range: TextRange, val text: String, val elementType: String?
) : Symbol {
    companion object {
        fun of(
            project: Project, configurationId: LanguageServerConfigurationId, documentUri: DocumentUri,
            targetSymbolRange: TextRange, symbolText: String, symbolElementType: String?
        ) = LanguageServerTargetSymbol(project, configurationId, documentUri, targetSymbolRange, symbolText, symbolElementType)
    }
}

/**
 * The same type also serves as the symbol on the declaring side.
 */
typealias LanguageServerSourceSymbol = LanguageServerTargetSymbol

/**
 * Holds the definition ranges fetched when the reference was created. Resolving maps these stored
 * ranges and does not query the server again.
 */
private data class LanguageServerSymbolReference(
    val project: Project,
    val configurationId: LanguageServerConfigurationId,
    private val sourceElement: PsiElement,
    private val rangeInSourceElement: TextRange,
    private val definitions: List<DocumentUriRange>
) : PsiSymbolReference {
    // PsiSymbolReference
    override fun getElement(): PsiElement {
        return sourceElement
    }

    override fun getRangeInElement(): TextRange {
        return rangeInSourceElement
    }

    override fun resolveReference(): Collection<Symbol> {
        // If the configuration can no longer be found for the project, the reference resolves to
        // nothing.
        val configuration = configurationId.find(project)
            ?: return emptyList()

        return runBlockingCancellable { mapLocationsToTargetSymbols(project, configuration, definitions) }
    }

    // Reference - Symbol mapping
    private suspend fun mapLocationsToTargetSymbols(
        project: Project, serverConfiguration: LanguageServerConfiguration<*>, locations: List<DocumentUriRange>
    ): List<LanguageServerTargetSymbol> {
        ThreadingAssertions.assertBackgroundThread()
        ThreadingAssertions.assertReadAccess()

        // Locations that cannot be mapped are dropped, so the result can be shorter than the
        // definitions list or empty.
        return locations.mapNotNull { location ->
            mapToTargetSymbol(project, serverConfiguration, location.documentUri, location.range)
        }
    }

    private suspend fun mapToTargetSymbol(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        targetUri: DocumentUri,
        targetRange: Range
    ): LanguageServerTargetSymbol? {
        if (targetRange.isZeroRange()) {
            return null
        }

        // stop if cancelled
        coroutineContext.ensureActive()

        // Both the document and the PSI file must be found for the target URI, otherwise this
        // location is skipped.
        val document = targetUri.findDocument(project) ?: return null
        val file = targetUri.findPsiFile(project) ?: return null

        val range = rangeToTextRange(configuration.positionEncoding, document, targetRange)
        var text = document.getText(range)
        var elementTypeName: String? = null

        // When the server's range covers no text, for example 10..10, the name is looked up
        // instead of being read from the range. The syntax support looks for a name element at
        // that range, and its definition name and type display name are used. If no non-empty
        // element is found, or the file is a single-element file, the text stays empty and the
        // type stays null.
        if (text.isEmpty() && !file.isSingleElementFile()) {
            val languageSyntaxSupport = configuration.descriptor.clientCustomization.languageSyntaxSupport
            val element = languageSyntaxSupport.findNameIdentifierElement(file, range)

            if (element != null && element.textLength > 0) {
                text = languageSyntaxSupport.findElementDefinitionName(element)
                elementTypeName = languageSyntaxSupport.elementTypeDisplayName(element)
            }
        }

        return LanguageServerTargetSymbol.of(
            project = project,
            configurationId = configuration.id,
            documentUri = targetUri,
            targetSymbolRange = range,
            symbolText = text,
            symbolElementType = elementTypeName
        )
    }
}
