// IntelliJ Platform stand-in.
package com.intellij.ui

object JBColor {
    val GREEN = java.awt.Color.GREEN
}
