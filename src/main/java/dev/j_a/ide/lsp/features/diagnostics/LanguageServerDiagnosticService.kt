/*
 * Keeps the latest diagnostics each server pushed for each document and serves them to the
 * annotator. diagnostics syncs the file to every configuration whose descriptor supports it, then
 * returns what has been published so far. Until the server answers, that result may be empty or
 * describe older text. The data classes carry the annotator's input and its per-server output.
 */
package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.*
import java.util.concurrent.ConcurrentHashMap

class LanguageServerDiagnosticService(private val project: Project) {
    private val published = ConcurrentHashMap<DocumentUri, Map<LanguageServerConfigurationId, List<Diagnostic>>>()

    fun publish(configurationId: LanguageServerConfigurationId, params: PublishDiagnosticsParams) {
        // A new list replaces only this server's entry for the document and leaves other servers'
        // lists in place; an empty list clears this server's entry.
        published.merge(DocumentUri(params.uri), mapOf(configurationId to params.diagnostics)) { old, new -> old + new }
        // Restarts highlighting so the annotators pick up the change.
        DaemonCodeAnalyzer.getInstance(project).restart()
    }

    fun diagnostics(file: VirtualFile): Map<LanguageServerConfigurationId, List<Diagnostic>> {
        LanguageServerManager.getInstance(project).findServerConfigurations { it.descriptor.isSupported(file) }.forEach { it.sync(file) }
        return published[DocumentUri.of(file)].orEmpty()
    }

    companion object {
        fun getInstance(project: Project) = project.getService(LanguageServerDiagnosticService::class.java)
    }
}

data class AnnotatorInputData(val project: Project, val psiFile: PsiFile, val file: VirtualFile, val documentIdentifier: VersionedTextDocumentIdentifier)

data class AnnotatorDiagnostics(val documentIdentifier: VersionedTextDocumentIdentifier, val diagnostics: Map<LanguageServerConfigurationId, List<DiagnosticWithCodeActions>>)

data class DiagnosticWithCodeActions(val diagnostic: Diagnostic, val codeActions: List<LanguageServerActionAdapter>)
