/*
 * An internal wrapper that holds a single tokenizer label string.
 */
package org.lorrevex.markdown

internal data class VersionedLanguageAlias(
    val tokenizerLabel: String,
)
