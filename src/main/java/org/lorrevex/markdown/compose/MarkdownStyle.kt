package org.lorrevex.markdown.compose

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import org.lorrevex.markdown.MarkdownBlock
import org.lorrevex.markdown.MarkdownHeading

fun MarkdownStyle.withBlockSpacingScale(scale: Float): MarkdownStyle {
    // Zero is accepted and collapses every gap to nothing, while NaN, infinite or negative scales
    // are rejected before any field is copied.
    require(scale.isFinite() && scale >= 0f) { "scale must be finite and non-negative" }
    return copy(
        blockSpacing = blockSpacing * scale,
        compactBlockSpacing = compactBlockSpacing * scale,
        blockSpacingBodyLines = blockSpacingBodyLines * scale,
        compactBlockSpacingBodyLines = compactBlockSpacingBodyLines * scale,
        displayBlockSpacing = displayBlockSpacing * scale,
        displayBlockSpacingBodyLines = displayBlockSpacingBodyLines * scale,
        tightListItemSpacing = tightListItemSpacing * scale,
        tightListItemSpacingBodyLines = tightListItemSpacingBodyLines * scale,
        listBlockSpacing = listBlockSpacing * scale,
        listBlockSpacingBodyLines = listBlockSpacingBodyLines * scale,
        listItemSpacing = listItemSpacing * scale,
        listItemSpacingBodyLines = listItemSpacingBodyLines * scale,
        headingSpacing = headingSpacing.copy(
            level1 = headingSpacing.level1.scaled(scale),
            level2 = headingSpacing.level2.scaled(scale),
            level3 = headingSpacing.level3.scaled(scale),
            level4 = headingSpacing.level4.scaled(scale),
            level5 = headingSpacing.level5.scaled(scale),
            level6 = headingSpacing.level6.scaled(scale),
            betweenBodyLines = headingSpacing.betweenBodyLines * scale,
        ),
    )
}

fun TextStyle.withMarkdownReadingScale(
    fontSizeScale: Float,
    lineHeightFromFontSize: Float,
): TextStyle {
    require(fontSizeScale.isFinite() && fontSizeScale > 0f) {
        "fontSizeScale must be finite and positive"
    }
    require(lineHeightFromFontSize.isFinite() && lineHeightFromFontSize > 0f) {
        "lineHeightFromFontSize must be finite and positive"
    }
    require(fontSize.isSp) {
        "TextStyle.fontSize must be sp so Markdown reading scale has a stable body basis"
    }
    // Line height is derived from the resized size, not the old one: 16sp at scale 1.125 gives
    // 18sp, and a factor of 1.5 then gives 27sp.
    val resizedFontSize = (fontSize.value * fontSizeScale).sp
    return copy(
        fontSize = resizedFontSize,
        lineHeight = (resizedFontSize.value * lineHeightFromFontSize).sp,
    )
}

internal fun MarkdownStyle.heading(level: Int): TextStyle {
    val explicitOverride = when (level) {
        1 -> heading1
        2 -> heading2
        3 -> heading3
        4 -> heading4
        5 -> heading5
        else -> heading6
    }
    val scale = headingScales.level(level)
    val bodySize = body.fontSize.requireSp("MarkdownStyle.body.fontSize")
    // With no explicit size, the heading scales from the body: 16sp times 1.5 gives 24sp.
    val fontSize = explicitOverride.fontSize.resolveAgainst(
        base = bodySize,
        fallback = bodySize * scale.fontSizeFromBody,
        label = "MarkdownStyle.heading$level.fontSize",
    )
    return body.merge(explicitOverride).copy(
        fontSize = fontSize,
        lineHeight = explicitOverride.lineHeight.resolveAgainst(
            base = fontSize,
            fallback = fontSize * scale.lineHeightFromHeading,
            label = "MarkdownStyle.heading$level.lineHeight",
        ),
    )
}

internal fun MarkdownStyle.headingGapBodyLines(
    previous: MarkdownBlock,
    next: MarkdownBlock,
): Float? = headingSpacing.linesBetween(
    previousLevel = (previous as? MarkdownHeading)?.level,
    nextLevel = (next as? MarkdownHeading)?.level,
)

internal fun MarkdownStyle.quoteContentStyle(): MarkdownStyle {
    val bodySize = body.fontSize.requireSp("MarkdownStyle.body.fontSize")
    val fontSize = quoteText.fontSize.resolveAgainst(
        base = bodySize,
        fallback = bodySize,
        label = "MarkdownStyle.quoteText.fontSize",
    )
    // An em body line height is pinned to sp against the quote's own size: 1.5em with a 14sp quote
    // gives 21sp. Fallbacks skip em resolution, so this conversion happens here.
    val inheritedLineHeight = when {
        body.lineHeight.isSp -> body.lineHeight
        body.lineHeight.isEm -> fontSize * body.lineHeight.value
        else -> TextUnit.Unspecified
    }
    return copy(
        body = body.merge(quoteText).copy(
            fontSize = fontSize,
            lineHeight = quoteText.lineHeight.resolveAgainst(
                base = fontSize,
                fallback = inheritedLineHeight,
                label = "MarkdownStyle.quoteText.lineHeight",
            ),
        ),
    )
}

internal fun MarkdownStyle.footnoteContentTextStyle(): TextStyle {
    val bodySize = body.fontSize.requireSp("MarkdownStyle.body.fontSize")
    return body.merge(footnote).copy(
        fontSize = footnote.fontSize.resolveAgainst(
            base = bodySize,
            fallback = bodySize * 7f / 8f,
            label = "MarkdownStyle.footnote.fontSize",
        ),
        lineHeight = when {
            // An sp body line height shrinks by the same 7/8 as the default footnote size, so 24sp
            // becomes 21sp. An em value already follows the font size, so it is kept as is.
            body.lineHeight.isSp -> body.lineHeight * 7f / 8f
            body.lineHeight.isEm -> body.lineHeight
            else -> TextUnit.Unspecified
        },
    )
}

internal fun MarkdownStyle.bodyLineHeightSpOrNull(): TextUnit? {
    val len = body.fontSize
    // Unlike the other helpers, this returns null for a non-sp body size instead of throwing.
    if (!len.isSp) return null
    return when {
        body.lineHeight.isSp -> body.lineHeight
        body.lineHeight.isEm -> len * body.lineHeight.value
        else -> null
    }
}

private fun TextUnit.resolveAgainst(
    base: TextUnit,
    fallback: TextUnit,
    label: String,
): TextUnit {
    return when {
        isSp -> this
        // Em values are taken relative to the given base, so 1.25em against 16sp gives 20sp.
        isEm -> base * value
        this == TextUnit.Unspecified -> fallback
        else -> error("$label must be sp, em, or unspecified")
    }
}

private fun TextUnit.requireSp(label: String): TextUnit {
    require(isSp) { "$label must be sp so relative heading sizes have a stable body basis" }
    return this
}

private fun TextUnit.scaledIfSpecified(scale: Float): TextUnit =
    if (this == TextUnit.Unspecified) this else this * scale

private fun MarkdownHeadingLevelSpacing.scaled(scale: Float): MarkdownHeadingLevelSpacing =
    copy(
        beforeBodyLines = beforeBodyLines * scale,
        afterBodyLines = afterBodyLines * scale,
    )
