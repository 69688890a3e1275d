// Stand-in for the maker's paragraph layout library (org.lorrevex.core), which no registry
// serves: only the members this project calls.
package org.lorrevex.core

/** A length in ideographic cells: one cell is one em of the text's font size. */
@JvmInline
value class Ic(val value: Float) {
    fun toPx(fontSizePx: Float): Float = value * fontSizePx
}

val Int.ic: Ic get() = Ic(toFloat())
