// IntelliJ Platform stand-in.
package com.intellij.openapi.util

/**
 * No check that the start does not exceed the end, which the platform's constructor asserts.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
    val isEmpty get() = startOffset == endOffset
    fun substring(string: String) = string.substring(startOffset, endOffset)
    fun shiftLeft(delta: Int) = shiftRight(-delta)
    fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)
}
