// IntelliJ Platform stand-in.
package com.intellij.openapi.application

/**
 * Runs inline with no read lock, unlike the platform.
 */
suspend fun <T> readAction(action: () -> T) = action()
