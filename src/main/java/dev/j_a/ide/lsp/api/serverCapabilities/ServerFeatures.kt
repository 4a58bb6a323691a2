/*
 * Server-side check for go-to-definition: true for an options object (Right) or a true boolean,
 * and false when the provider is absent.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities

object ServerFeatures {
    object TextDocument {
        val goToDefinition = { it: ServerCapabilities -> it.definitionProvider?.run { isRight || left } == true }
    }
}
