// IntelliJ Platform stand-in.
package com.intellij.openapi.editor

interface Editor

class Document(var text: String) {
    var modificationStamp = 0L
    val textLength get() = text.length
    val lineCount get() = getLineNumber(textLength) + 1
    fun getText(range: com.intellij.openapi.util.TextRange) = range.substring(text)
    fun getLineNumber(offset: Int) = text.take(offset).count { it == '\n' }
    /**
     * Lines past the end wrap back to offset 0 here; the platform throws instead.
     */
    fun getLineStartOffset(line: Int) = (0 until line).fold(0) { offset, _ -> text.indexOf('\n', offset) + 1 }
    fun getLineEndOffset(line: Int) = text.indexOf('\n', getLineStartOffset(line)).takeIf { it >= 0 } ?: textLength
    fun replaceString(startOffset: Int, endOffset: Int, s: String) {
        text = text.replaceRange(startOffset, endOffset, s)
        modificationStamp++
    }
}
