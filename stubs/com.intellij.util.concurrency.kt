// IntelliJ Platform stand-in.
package com.intellij.util.concurrency

object ThreadingAssertions {
    /**
     * Both are no-ops here; the platform's versions fail on the wrong thread or without read
     * access.
     */
    fun assertBackgroundThread() {}
    fun assertReadAccess() {}
}
