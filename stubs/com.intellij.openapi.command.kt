// IntelliJ Platform stand-in.
package com.intellij.openapi.command

object WriteCommandAction {
    /**
     * Just runs the action; the platform wraps it in a write action and an undoable command.
     */
    fun runWriteCommandAction(project: com.intellij.openapi.project.Project, action: () -> Unit) = action()
}
