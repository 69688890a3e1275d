/*
 * A half-open index range that is checked when it is built; equal bounds such as (3, 3) give an
 * empty range, which is accepted.
 */
package org.lorrevex.markdown

data class MarkdownTextRange(
    val start: Int,
    val endExclusive: Int,
) {
    init {
        require(start >= 0) { "start must not be negative" }
        require(endExclusive >= start) {
            "endExclusive must not precede start"
        }
    }
}
