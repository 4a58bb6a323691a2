// IntelliJ Platform stand-in.
package com.intellij.model

interface Symbol
