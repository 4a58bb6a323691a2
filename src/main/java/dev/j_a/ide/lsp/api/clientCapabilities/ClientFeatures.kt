/*
 * Client-side check for go-to-definition: true when the text document capabilities include any
 * definition entry.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

object ClientFeatures {
    object TextDocument {
        val goToDefinition = { it: ClientCapabilities -> it.textDocument?.definition != null }
    }
}
