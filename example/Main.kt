/*
 * Drives the plugin's extensions outside the IDE. Every class named in plugin.xml is built with
 * its no-argument constructor. A file is opened with the Bash server registered, and the annotator
 * turns the server's diagnostics into annotations. report prints those annotations, applies the
 * first fix and appends the edited text, then optionally lists the declaration and definition
 * target at a 1-based line:column.
 */
package dev.j_a.ide.lsp.example

import com.intellij.lang.annotation.*
import com.intellij.model.psi.*
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.*
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import dev.j_a.ide.lsp.features.references.symbol.LanguageServerTargetSymbol
import java.nio.file.Path

/** The plugin's part: bash-language-server (npm) with shellcheck. The rest plays the IDE. */
object BashLanguageServer :
    LanguageServerDescriptor("bash", listOf("node_modules/.bin/bash-language-server", "start"), "shellscript", setOf("sh"))

/**
 * Group 2 holds the class name from an implementation or implementationClass attribute, and each
 * such class needs a public no-argument constructor.
 */
val extensions = Regex("implementation(Class)?=\"(.+?)\"").findAll(BashLanguageServer.javaClass.getResource("/META-INF/plugin.xml")!!.readText())
    .map { Class.forName(it.groupValues[2]).getConstructor().newInstance() }.toList()

/**
 * Throws unless exactly one extension has type T.
 */
inline fun <reified T> extension() = extensions.filterIsInstance<T>().single()
val annotator = extension<ExternalAnnotator<Any, Any>>()

fun open(path: Path) = PsiManager.getInstance(Project()).findFile(VirtualFileManager.findFileByNioPath(path)!!).apply {
    LanguageServerManager.getInstance(project).register(BashLanguageServer)
}

fun collect(file: PsiFile): Any? {
    val service = LanguageServerDiagnosticService.getInstance(file.project)
    // Polls up to 300 times at 100 ms, about 30 seconds, while the file is supported and nothing
    // is published. Each diagnostics call also syncs the text, and an unsupported file skips every
    // sleep.
    for (i in 1..300) if (BashLanguageServer.isSupported(file.virtualFile) && service.diagnostics(file.virtualFile).isEmpty()) Thread.sleep(100)
    return annotator.doAnnotate(annotator.collectInformation(file, object : Editor {}, false))
}

fun annotate(file: PsiFile, result: Any? = collect(file)) = AnnotationHolder().apply { annotator.apply(file, result, this) }.annotations

fun PsiFile.format(range: TextRange) = listOf(range.startOffset, range.endOffset)
    .joinToString("-") { fileDocument.getLineNumber(it).let { line -> "${line + 1}:${it - fileDocument.getLineStartOffset(line) + 1}" } }

fun report(file: PsiFile, position: String? = null) = buildString {
    val annotations = annotate(file)
    annotations.forEach { appendLine("${it.severity} ${file.format(it.range!!)} ${it.message} ${it.fixes.map { fix -> fix.getText() }}") }
    // invoke returns Unit, so the text is appended whenever any annotation exists.
    annotations.firstOrNull()?.fixes?.first()?.invoke(file.project, null, file)?.let { append(file.text) }
    val (line, column) = position?.split(":")?.map { it.toInt() - 1 } ?: return@buildString
    val offset = file.fileDocument.getLineStartOffset(line) + column
    extension<PsiSymbolDeclarationProvider>().getDeclarations(file, offset).forEach {
        (it.getSymbol() as LanguageServerTargetSymbol).run { appendLine("declaration $text ${file.format(range)}") }
    }
    extension<ImplicitReferenceProvider>().getImplicitReference(file, offset)?.resolveReference()?.forEach {
        (it as LanguageServerTargetSymbol).run { appendLine("target ${documentUri.uri} ${documentUri.findPsiFile(project)!!.format(range)}\n$text") }
    }
}

fun main(args: Array<String>) {
    print(report(open(Path.of(args[0])), args.getOrNull(1)))
    System.exit(0)
}
