/*
 * Caches each server's code actions per request, so repeated requests for the same document
 * version reuse the answer; adapters wrap single entries as intentions.
 */
package dev.j_a.ide.lsp.features.codeAction

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

object LanguageServerCodeActionCache {
    private val cache = ConcurrentHashMap<Pair<Any, CodeActionParams>, List<Either<Command, CodeAction>>>()

    /**
     * First drops cached entries for the same URI under another identifier, such as an older
     * version. A null answer returns null from the whole function through the inline getOrPut and
     * is not cached.
     */
    suspend fun loadCodeActions(project: Project, configuration: LanguageServerConfiguration<*>, params: CodeActionParams) = cache
        .apply { keys.removeIf { it.second.textDocument.run { uri == params.textDocument.uri && this != params.textDocument } } }
        .getOrPut(configuration to params) { configuration.server.textDocumentService.codeAction(params).await() ?: return null }
}

object LanguageServerActionAdapters {
    fun of(configurationId: LanguageServerConfigurationId, actionOrCommand: Either<Command, CodeAction>) =
        LanguageServerActionAdapter(configurationId, actionOrCommand)
}
