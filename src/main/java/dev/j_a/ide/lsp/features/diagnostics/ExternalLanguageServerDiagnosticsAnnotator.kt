/*
 * Turns the diagnostics that language servers have reported for a file into editor annotations
 * with quick fixes, following the IDE's three-step external annotator flow. collectInformation
 * captures the project, the file and a versioned document identifier. doAnnotate runs on a
 * background thread, reads the stored diagnostics for each server configuration and asks that
 * server for quick-fix code actions, one diagnostic at a time. apply creates annotations only when
 * the document version still matches the identifier captured at the start, so results computed for
 * older text are thrown away. Each server's client customization decides severity, message,
 * tooltip, range, highlight type and how fixes are attached.
 */
package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.ui.JBColor
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.codeAction.LanguageServerActionAdapters
import dev.j_a.ide.lsp.features.codeAction.LanguageServerCodeActionCache
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import kotlinx.coroutines.ensureActive

import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeActionTriggerKind
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.TextDocumentIdentifier

import kotlin.coroutines.coroutineContext

import java.awt.Font

/**
 * Annotates the file with the current diagnostics provided by language servers.
 */
class ExternalLanguageServerDiagnosticsAnnotator :
    ExternalAnnotator<AnnotatorInputData, AnnotatorDiagnostics>() {

    fun isDumbAware(): Boolean = true

    /**
     * Returning null skips annotation for files with no virtual file or no versioned URI. The
     * identifier captured here carries the document version that apply compares against later.
     */
    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): AnnotatorInputData? {
        val virtualFile = file.virtualFile ?: return null
        val identifier = DocumentUri.versioned(virtualFile) ?: return null
        return AnnotatorInputData(file.project, file, virtualFile, identifier)
    }

    override fun doAnnotate(collectedInfo: AnnotatorInputData?): AnnotatorDiagnostics? {
        // Blocking server requests are made below, so this phase must not run on the UI thread.
        ThreadingAssertions.assertBackgroundThread()
        collectedInfo ?: return null
        val project = collectedInfo.project
        val file = collectedInfo.file

        // The project or file may have been closed or invalidated between collectInformation and
        // this call.
        if (project.isDisposed || !file.isValid) return null

        // runBlockingCancellable lets the suspend calls below run on this thread while
        // cancellation of the annotation pass still stops them.
        return runBlockingCancellable {
            val document = readAction { collectedInfo.psiFile.fileDocument }
            val service = LanguageServerDiagnosticService.getInstance(project)
            val diagnostics = service.diagnostics(file)
            // Diagnostics from a configuration that can no longer be found in the project are
            // dropped. For example, with entries for two servers where one was removed, the
            // resulting map has one entry.
            val diagnosticsWithCodeActions = diagnostics.mapNotNull { (configurationId, diagnostics) ->
                val configuration = configurationId.find(project) ?: return@mapNotNull null
                configurationId to loadDiagnosticsCodeActions(
                    project,
                    configuration,
                    collectedInfo.documentIdentifier,
                    diagnostics
                )
            }
            AnnotatorDiagnostics(collectedInfo.documentIdentifier, diagnosticsWithCodeActions.toMap())
        }
    }

    override fun apply(file: PsiFile, result: AnnotatorDiagnostics?, holder: AnnotationHolder) {
        result ?: return

        val project = file.project
        if (project.isDisposed || !file.isValid) return

        val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return
        // The identifier is rebuilt from the current document. If the user edited the file after
        // collectInformation, the version differs and every result is discarded, since ranges
        // computed for the old text would point at the wrong offsets.
        val requestedDocumentId = DocumentUri.versioned(file.virtualFile, document)
        if (requestedDocumentId != result.documentIdentifier) return

        for ((configurationId, diagnostics) in result.diagnostics) {
            // The configuration is looked up again because it may have been removed after
            // doAnnotate finished.
            val configuration = configurationId.find(project) ?: continue
            diagnostics.forEach { d -> applyDiagnostic(holder, configuration, file, document, d) }
        }
    }

    private suspend fun loadDiagnosticsCodeActions(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        documentIdentifier: TextDocumentIdentifier,
        diagnostics: List<Diagnostic>
    ): List<DiagnosticWithCodeActions> {
        ThreadingAssertions.assertBackgroundThread()

        val result = mutableListOf<DiagnosticWithCodeActions>()
        for (diagnostic in diagnostics) {
            // Checking for cancellation before each request means a cancelled pass stops before
            // sending the next code-action request. With N diagnostics, up to N requests are made
            // one after another.
            coroutineContext.ensureActive()
            val codeActions = fetchDiagnosticsCodeActions(project, configuration, documentIdentifier, diagnostic)
            result.add(DiagnosticWithCodeActions(diagnostic, codeActions))
        }
        return result
    }

    private suspend fun fetchDiagnosticsCodeActions(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        documentIdentifier: TextDocumentIdentifier,
        diagnostic: Diagnostic
    ): List<LanguageServerActionAdapter> {
        // The request is limited to this single diagnostic and to quick-fix actions, so each
        // diagnostic only gets fixes aimed at it.
        val context = CodeActionContext().apply {
            this.diagnostics = listOf(diagnostic)
            only = listOf(CodeActionKind.QuickFix)
            triggerKind = CodeActionTriggerKind.Invoked
        }
        val params = CodeActionParams(documentIdentifier, diagnostic.range, context)

        // A null result from the cache becomes an empty list, so the diagnostic is still
        // annotated, just without fixes.
        val codeActions = LanguageServerCodeActionCache.loadCodeActions(project, configuration, params) ?: return listOf()
        // Each action is wrapped together with the configuration id so that invoking the fix can
        // find the server it came from.
        return codeActions.map { actionOrCommand -> LanguageServerActionAdapters.of(configuration.id, actionOrCommand) }
    }

    private fun applyDiagnostic(
        holder: AnnotationHolder,
        serverConfiguration: LanguageServerConfiguration<*>,
        file: PsiFile,
        document: Document,
        diagnosticWithCodeActions: DiagnosticWithCodeActions,
        showDebugInformation: Boolean = false,
    ) {
        // Everything about how a diagnostic is presented comes from the server descriptor's client
        // customization.
        val diagnostics = serverConfiguration.descriptor.clientCustomization.diagnostics
        val wordSelectionSupport = serverConfiguration.descriptor.clientCustomization.wordSelectionSupport
        val diagnostic = diagnosticWithCodeActions.diagnostic
        val codeActions = diagnosticWithCodeActions.codeActions

        // Map diagnostics to the annotation builder
        val severity = diagnostics.toHighlightSeverity(diagnostic.severity)
        val tooltip = diagnostics.createHtmlTooltip(diagnostic)
        // The LSP range is converted using the server's position encoding. diagnosticTextRange may
        // then replace it, for example based on word selection support.
        val defaultTextRange = rangeToTextRange(serverConfiguration.positionEncoding, document, diagnostic.range)
        val defaultRange = diagnostics.diagnosticTextRange(
            file,
            document,
            wordSelectionSupport,
            diagnostic,
            defaultTextRange,
        )

        // create the actual annotation
        holder
            .newAnnotation(severity, diagnostics.createMessage(diagnostic))
            .range(defaultRange)
            .tooltip(tooltip)
            .let {
                // When no highlight type is returned, the builder keeps the default that follows
                // from the severity.
                val highlightType = diagnostics.toHighlightType(diagnostic)
                if (highlightType != null) {
                    it.highlightType(highlightType)
                } else {
                    it
                }
            }
            .let {
                diagnostics.registerQuickFixes(
                    it,
                    diagnostic,
                    codeActions,
                )
            }
            .let {
                diagnostics.postProcessAnnotation(it, diagnostic)
            }
            .create()

        // In debug mode, a second INFORMATION annotation shows the raw diagnostic's toString over
        // the same range, boxed in green.
        if (showDebugInformation) {
            holder.newAnnotation(HighlightSeverity.INFORMATION, diagnostic.toString())
                .range(defaultRange)
                .enforcedTextAttributes(
                    TextAttributes(
                        null,
                        null,
                        JBColor.GREEN,
                        EffectType.BOXED,
                        Font.PLAIN,
                    )
                )
                .create()
        }
    }
}
