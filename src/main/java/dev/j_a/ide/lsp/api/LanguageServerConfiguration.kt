/*
 * Models a language server as a plugin supplies it. A descriptor gives the command line, LSP
 * language id, file extensions and client capabilities, while open customization classes hold
 * overridable hooks for diagnostics and word ranges. LanguageServerManager keeps a project's
 * registered configurations. Each configuration starts its server on first use, performs the
 * initialize handshake, receives pushed diagnostics as the LSP client and keeps the server's copy
 * of each document current through sync.
 */
package dev.j_a.ide.lsp.api

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.annotation.*
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture.completedFuture

/** A language server, as a plugin hands it in. */
open class LanguageServerDescriptor(val id: String, val commandLine: List<String>, val languageId: String, val extensions: Set<String>) {
    /**
     * Advertises go-to-definition and quick-fix code action literals and leaves workspace and
     * general capabilities null; ClientFeatures.TextDocument.goToDefinition holds only because
     * definition is set here.
     */
    open val clientCapabilities = ClientCapabilities(null, TextDocumentClientCapabilities().apply {
        definition = DefinitionCapabilities()
        codeAction = CodeActionCapabilities(CodeActionLiteralSupportCapabilities(CodeActionKindCapabilities(listOf(CodeActionKind.QuickFix))), false)
    }, null)

    open val clientCustomization = LanguageServerClientCustomization()
    /**
     * Matches the part after the last dot, without the dot and case-sensitively, so run.sh matches
     * "sh" but run.SH does not.
     */
    open fun isSupported(file: VirtualFile) = file.extension in extensions
}

/** How the client shows a server's answers; a plugin overrides what it needs. */
open class LanguageServerClientCustomization {
    open val diagnostics = LanguageServerDiagnosticsSupport()
    open val wordSelectionSupport = LanguageServerWordSelectionSupport()
    open val languageSyntaxSupport = LanguageServerLanguageSyntaxSupport()
    open val navigationSupport = LanguageServerNavigationSupport()
}

open class LanguageServerWordSelectionSupport {
    /**
     * Takes the first run of word characters whose inclusive range holds the offset and makes its
     * end exclusive. In "echo $1", offset 6 gives TextRange(6, 7), while offset 4 (the space) or
     * offset 7 (past the end) gives null.
     */
    open fun findWordRange(text: CharSequence, offset: Int) =
        Regex("\\w+").findAll(text).firstOrNull { offset in it.range }?.range?.let { TextRange(it.first, it.last + 1) }
}

open class LanguageServerDiagnosticsSupport {
    open fun toHighlightSeverity(severity: DiagnosticSeverity?) = when (severity) {
        DiagnosticSeverity.Warning -> HighlightSeverity.WARNING
        DiagnosticSeverity.Information -> HighlightSeverity.WEAK_WARNING
        DiagnosticSeverity.Hint -> HighlightSeverity.INFORMATION
        else -> HighlightSeverity.ERROR
    }

    open fun createMessage(diagnostic: Diagnostic): String = diagnostic.message
    /**
     * Escapes only & and <; & goes first so that the &lt; produced for < is not escaped again.
     */
    open fun createHtmlTooltip(diagnostic: Diagnostic) = "<html>${diagnostic.message.replace("&", "&amp;").replace("<", "&lt;")}</html>"

    /**
     * An empty range is widened to the word at its start. With "echo" starting at offset 12, a
     * zero-width range at 12 becomes 12 to 16, while an empty range on a non-word character stays
     * empty.
     */
    open fun diagnosticTextRange(
        file: PsiFile, document: Document, wordSelectionSupport: LanguageServerWordSelectionSupport,
        diagnostic: Diagnostic, defaultTextRange: TextRange,
    ) = defaultTextRange.takeUnless { it.isEmpty }
        ?: wordSelectionSupport.findWordRange(document.text, defaultTextRange.startOffset) ?: defaultTextRange

    /**
     * Only the first tag counts: Unnecessary gives the unused-symbol style, any other tag gives
     * the deprecated style, and no tags gives null.
     */
    open fun toHighlightType(diagnostic: Diagnostic) = diagnostic.tags?.firstOrNull()
        ?.let { if (it == DiagnosticTag.Unnecessary) ProblemHighlightType.LIKE_UNUSED_SYMBOL else ProblemHighlightType.LIKE_DEPRECATED }

    open fun registerQuickFixes(builder: AnnotationBuilder, diagnostic: Diagnostic, codeActions: List<LanguageServerActionAdapter>) =
        codeActions.fold(builder, AnnotationBuilder::withFix)
    open fun postProcessAnnotation(builder: AnnotationBuilder, diagnostic: Diagnostic) = builder
}

open class LanguageServerLanguageSyntaxSupport : LanguageServerWordSelectionSupport() {
    open fun findElementRange(element: PsiElement, offsetInElement: Int) =
        findWordRange(element.text, offsetInElement)?.shiftRight(element.textRange.startOffset)
    open fun isDefinition(element: PsiElement) = element is PsiNameIdentifierOwner
    open fun findNameIdentifierElement(file: PsiFile, range: TextRange) = file.findElementAt(range.startOffset)
    open fun findElementDefinitionName(element: PsiElement) = element.text
    open fun elementTypeDisplayName(element: PsiElement): String? = null
}

open class LanguageServerNavigationSupport : LanguageServerWordSelectionSupport() {
    open fun isDefinitionSymbolCandidate(element: PsiElement, offsetInElement: Int) = findWordRange(element.text, offsetInElement) != null
}

class LanguageServerManager(private val project: Project) {
    /**
     * Not synchronized. Registering one descriptor twice adds two configurations with equal ids,
     * and LanguageServerConfigurationId.find returns the first of them.
     */
    private val configurations = mutableListOf<LanguageServerConfiguration<*>>()

    fun register(descriptor: LanguageServerDescriptor) = configurations.add(LanguageServerConfiguration(project, descriptor))
    fun findServerConfigurations(filter: (LanguageServerConfiguration<*>) -> Boolean) = configurations.filter(filter)

    companion object {
        fun getInstance(project: Project) = project.getService(LanguageServerManager::class.java)
    }
}

data class LanguageServerConfigurationId(val id: String) {
    fun find(project: Project) = LanguageServerManager.getInstance(project).findServerConfigurations { it.id == this }.firstOrNull()
}

/** A language server of a project, started on first use, and its client. */
class LanguageServerConfiguration<T : LanguageServerDescriptor>(val project: Project, val descriptor: T) : LanguageClient {
    val id = LanguageServerConfigurationId(descriptor.id)
    /**
     * Holds the last version sent for each document URI; it is read and written only inside the
     * synchronized sync.
     */
    private val versions = HashMap<String, Int>()

    override fun publishDiagnostics(params: PublishDiagnosticsParams) = LanguageServerDiagnosticService.getInstance(project).publish(id, params)
    /**
     * Message requests get a null answer, and the notifications below are ignored.
     */
    override fun showMessageRequest(params: ShowMessageRequestParams?) = completedFuture<MessageActionItem>(null)
    override fun showMessage(params: MessageParams?) {}
    override fun logMessage(params: MessageParams?) {}
    override fun telemetryEvent(params: Any?) {}

    /**
     * Built once, on the first access of server, positionEncoding or an isSupported call whose
     * earlier checks pass. Kotlin's lazy locks, so only one process starts, and get() blocks until
     * the server answers initialize.
     */
    private val connection by lazy {
        val process = ProcessBuilder(descriptor.commandLine).start()
        // The client reads the server's stdout and writes to its stdin, and startListening begins
        // reading before any request is sent.
        val server = LSPLauncher.createClientLauncher(this, process.inputStream, process.outputStream).apply { startListening() }.remoteProxy
        val capabilities = server.initialize(InitializeParams().apply { capabilities = descriptor.clientCapabilities }).get().capabilities
        server.initialized(InitializedParams())
        server to capabilities
    }

    val server get() = connection.first
    /**
     * UTF-16 is the LSP default when the server names no encoding.
     */
    val positionEncoding get() = connection.second.positionEncoding ?: PositionEncodingKind.UTF16

    /**
     * The descriptor and client checks come first, so && starts the process only for a supported
     * file and feature.
     */
    fun isSupported(file: VirtualFile, serverFeature: (ServerCapabilities) -> Boolean, clientFeature: (ClientCapabilities) -> Boolean) =
        descriptor.isSupported(file) && clientFeature(descriptor.clientCapabilities) && serverFeature(connection.second)

    @Synchronized
    fun sync(file: VirtualFile) {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        val identifier = DocumentUri.versioned(file, document)
        val service = server.textDocumentService
        // put returns the previous version. The same version sends nothing, no previous version
        // sends didOpen with the full text, and a different one sends didChange whose single
        // rangeless event replaces the whole text.
        when (versions.put(identifier.uri, identifier.version)) {
            identifier.version -> {}
            null -> service.didOpen(DidOpenTextDocumentParams(TextDocumentItem(identifier.uri, descriptor.languageId, identifier.version, document.text)))
            else -> service.didChange(DidChangeTextDocumentParams(identifier, listOf(TextDocumentContentChangeEvent(document.text))))
        }
    }
}
