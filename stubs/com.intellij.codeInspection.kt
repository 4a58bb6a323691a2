// IntelliJ Platform stand-in.
package com.intellij.codeInspection

enum class ProblemHighlightType { LIKE_UNUSED_SYMBOL, LIKE_DEPRECATED }
