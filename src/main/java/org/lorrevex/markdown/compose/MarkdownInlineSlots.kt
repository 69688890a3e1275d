package org.lorrevex.markdown.compose

/** Host-supplied inline content, handed through to the text blocks. */
interface MarkdownInlineSlots

object DefaultMarkdownInlineSlots : MarkdownInlineSlots

/** The math renderer's runtime, handed through to the blocks and their pre-layout. */
class MarkdownMathRuntime
