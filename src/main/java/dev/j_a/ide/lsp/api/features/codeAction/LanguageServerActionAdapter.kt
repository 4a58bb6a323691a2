/*
 * Wraps a server Command or CodeAction as an intention titled by its title. Invoking it finds the
 * configuration by id, applies the action's edit inside one write command, then asks the server to
 * run the action's command.
 */
package dev.j_a.ide.lsp.api.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A server's code action: invoked, it applies its edit, then runs its command. */
class LanguageServerActionAdapter(
    private val configurationId: LanguageServerConfigurationId,
    private val actionOrCommand: Either<Command, CodeAction>
) : IntentionAction {
    override fun getText(): String = actionOrCommand.map({ it.title }, { it.title })

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // Without a registered configuration nothing happens, not even the edit.
        val configuration = configurationId.find(project) ?: return
        WriteCommandAction.runWriteCommandAction(project) {
            actionOrCommand.right?.edit?.changes?.forEach { (uri, edits) ->
                val document = DocumentUri(uri).findDocument(project) ?: return@forEach
                // All ranges are converted before any change, then applied from the highest start
                // down so that earlier edits don't shift later ones. Quotes inserted at 17 and 19
                // in "echo $1" go in at 19 first, giving echo "$1".
                edits.map { rangeToTextRange(configuration.positionEncoding, document, it.range) to it.newText }
                    .sortedByDescending { it.first.startOffset }
                    .forEach { (range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
            }
        }
        // A Command is itself the command; a CodeAction may carry none, and then invoke ends after
        // the edit.
        val command = actionOrCommand.map({ it }, { it.command }) ?: return
        configuration.server.workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments))
    }
}
