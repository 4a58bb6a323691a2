// IntelliJ Platform stand-in.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

enum class HighlightSeverity { ERROR, WARNING, WEAK_WARNING, INFORMATION }

abstract class ExternalAnnotator<I, R> {
    abstract fun collectInformation(file: PsiFile, editor: com.intellij.openapi.editor.Editor, hasErrors: Boolean): I?
    abstract fun doAnnotate(collectedInfo: I?): R?
    abstract fun apply(file: PsiFile, result: R?, holder: AnnotationHolder)
}

class AnnotationHolder {
    val annotations = mutableListOf<AnnotationBuilder>()
    fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(this, severity, message)
}

class AnnotationBuilder(private val holder: AnnotationHolder, val severity: HighlightSeverity, val message: String) {
    var range: TextRange? = null
    val fixes = mutableListOf<IntentionAction>()
    fun range(range: TextRange) = apply { this.range = range }
    /**
     * Tooltip, highlight type and text attributes are dropped here, while the platform builder
     * applies them.
     */
    fun tooltip(tooltip: String) = this
    fun highlightType(type: Any) = this
    fun withFix(fix: IntentionAction) = apply { fixes += fix }
    fun enforcedTextAttributes(attributes: Any) = this
    fun create() = holder.annotations.add(this)
}
