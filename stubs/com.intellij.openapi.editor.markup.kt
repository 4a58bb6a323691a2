// IntelliJ Platform stand-in.
package com.intellij.openapi.editor.markup

enum class EffectType { BOXED }

class TextAttributes(vararg attributes: Any?)
