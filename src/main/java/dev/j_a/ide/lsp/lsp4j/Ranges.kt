package dev.j_a.ide.lsp.lsp4j

import org.eclipse.lsp4j.*

fun Range.isZeroRange() = this == Range(Position(0, 0), Position(0, 0))
