/*
 * Lists the three states MarkdownImageContent.loadState can report.
 */
package org.lorrevex.markdown.compose

public enum class MarkdownImageLoadState { Loading, Success, Error }
