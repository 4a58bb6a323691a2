// IntelliJ Platform stand-in.
package com.intellij.codeInsight.daemon

object DaemonCodeAnalyzer {
    fun getInstance(project: com.intellij.openapi.project.Project) = this
    /**
     * Does nothing here; the platform's restart schedules highlighting again.
     */
    fun restart() {}
}
