/*
 * Runs the example harness against the real server on temporary files. It checks a shellcheck
 * finding and its fix, that a stale result yields no annotations, and definition navigation.
 */
package dev.j_a.ide.lsp

import dev.j_a.ide.lsp.example.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import kotlin.io.path.*

class ExtensionsTest {
    private fun open(text: String, suffix: String = ".sh") = open(createTempFile(suffix = suffix).apply { writeText(text) })

    @Test
    fun `annotates a finding whose fix edits the document, and applies no result of an older version`() {
        val file = open("#!/bin/bash\necho $1\n")
        // Collected before report applies the fix, so this result belongs to the unquoted version.
        val result = collect(file)
        val finding = "WEAK_WARNING 2:6-2:8 Double quote to prevent globbing and word splitting. [Apply fix for SC2086]"
        assertEquals("$finding\n#!/bin/bash\necho \"$1\"\n", report(file))
        assertEquals(listOf<Any>(), annotate(file, result))
        // Polls up to 10 seconds for the server to publish for the quoted text.
        for (i in 1..100) if (annotate(file).isNotEmpty()) Thread.sleep(100)
        assertEquals(listOf<Any>(), annotate(file))
    }

    @Test
    fun `declares the word at an offset and resolves it to its definition`() {
        val file = open("greet() {\n  echo hi\n}\ngreet\n")
        assertEquals("declaration greet 4:1-4:6\ntarget ${file.virtualFile.toNioPath().toUri()} 1:1-3:2\ngreet() {\n  echo hi\n}\n", report(file, "4:1"))
        // Column 0 gives offset -1, where nothing is declared or referenced.
        assertEquals("", report(file, "1:0"))
        assertEquals("", report(open("greet\n", ".txt"), "1:1"))
    }
}
