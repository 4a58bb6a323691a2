// IntelliJ Platform stand-in.
package com.intellij.openapi.progress

import kotlinx.coroutines.*

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T) = runBlocking(block = action)
