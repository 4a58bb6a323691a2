/*
 * Converts between LSP positions and document offsets, treating the character as a plain offset
 * within its line.
 */
package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.*

/** Columns count UTF-16 chars, the only encoding offered; positions are clamped to [document]. */
fun rangeToTextRange(encoding: String, document: Document, range: Range) = TextRange(document.offsetOf(range.start), document.offsetOf(range.end))

fun offsetToPosition(encoding: String, document: Document, offset: Int) =
    document.getLineNumber(offset).let { Position(it, offset - document.getLineStartOffset(it)) }

/**
 * In "ab", newline, "cd", Position(0, 9) clamps to the line end at 2, and Position(5, 0), past the
 * last line, gives the text length 5.
 */
private fun Document.offsetOf(position: Position) = if (position.line >= lineCount) textLength else
    minOf(getLineStartOffset(position.line) + position.character, getLineEndOffset(position.line))
