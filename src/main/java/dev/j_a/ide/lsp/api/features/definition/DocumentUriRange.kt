/*
 * Pairs a document URI with an LSP range, still in server line and character terms.
 */
package dev.j_a.ide.lsp.api.features.definition

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Range

data class DocumentUriRange(val documentUri: DocumentUri, val range: Range)
