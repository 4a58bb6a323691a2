// IntelliJ Platform stand-in.
package com.intellij.codeInsight.intention

/**
 * The platform's interface also declares getFamilyName, isAvailable and startInWriteAction.
 */
interface IntentionAction {
    fun getText(): String
    fun invoke(project: com.intellij.openapi.project.Project, editor: com.intellij.openapi.editor.Editor?, file: com.intellij.psi.PsiFile?)
}
