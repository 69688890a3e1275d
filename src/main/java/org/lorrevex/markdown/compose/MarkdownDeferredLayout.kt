/*
 * Groups viewport height, scroll state, requested owner keys and callbacks into one immutable
 * value.
 */
package org.lorrevex.markdown.compose

/**
 * scrollOffsetPx is a function, so each call reads the current offset; compensateScrollBy defaults
 * to doing nothing.
 */
data class MarkdownDeferredLayout(
  val viewportHeightPx: Int,
  val scrollInProgress: Boolean,
  val scrollOffsetPx: () -> Int,
  val requestedOwnerKeys: Set<Any?>,
  val onMaterializeOwner: (Any?) -> Boolean,
  val compensateScrollBy: (Int) -> Unit = {},
)
