/*
 * Holds the visual settings for a rendered Markdown document and derives concrete text styles from
 * them. Component sizes may be sp, em or unspecified. A shared resolver keeps sp as it is,
 * multiplies em by a base size, and uses a computed fallback when the size is unspecified; for
 * this to work, the body font size must be sp. Heading, quote and footnote styles all start from
 * body merged with their own style, so changing body shifts them all. The two scaling helpers
 * return copies and reject factors that are not finite or are out of range.
 */
package org.lorrevex.markdown.compose

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorrevex.core.Ic
import org.lorrevex.core.ic
import org.lorrevex.markdown.MarkdownBlock
import org.lorrevex.markdown.MarkdownHeading

/**
 * Text styles, spacing and table and image chrome of a rendered document. Heading styles left
 * unspecified take their size from [body] through [headingScales].
 */
@Immutable
data class MarkdownStyle(
    val body: TextStyle = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    val heading1: TextStyle = TextStyle(fontWeight = FontWeight.SemiBold),
    val heading2: TextStyle = TextStyle(fontWeight = FontWeight.SemiBold),
    val heading3: TextStyle = TextStyle(fontWeight = FontWeight.SemiBold),
    val heading4: TextStyle = TextStyle(fontWeight = FontWeight.SemiBold),
    val heading5: TextStyle = TextStyle(fontWeight = FontWeight.SemiBold),
    val heading6: TextStyle = TextStyle(fontWeight = FontWeight.SemiBold),
    val headingScales: MarkdownHeadingScales = MarkdownHeadingScales(),
    val headingSpacing: MarkdownHeadingSpacing = MarkdownHeadingSpacing(),
    val quoteText: TextStyle = TextStyle(),
    val footnote: TextStyle = TextStyle(),
    val caption: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, color = Color(0xFF5F6368)),
    val proseMeasure: MarkdownProseMeasure = MarkdownProseMeasure(),
    val blockSpacing: Dp = 16.dp,
    val compactBlockSpacing: Dp = 8.dp,
    val blockSpacingBodyLines: Float = 0.75f,
    val compactBlockSpacingBodyLines: Float = 0.5f,
    val displayBlockSpacing: Dp = 20.dp,
    val displayBlockSpacingBodyLines: Float = 1f,
    val tightListItemSpacing: Dp = 4.dp,
    val tightListItemSpacingBodyLines: Float = 0.25f,
    val listBlockSpacing: Dp = 12.dp,
    val listBlockSpacingBodyLines: Float = 0.5f,
    val listItemSpacing: Dp = 8.dp,
    val listItemSpacingBodyLines: Float = 0.5f,
    val tableText: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    val tableCellPadding: Dp = 8.dp,
    val tableColumnWidth: Dp = 280.dp,
    val tableReadableColumnWidth: Ic = 8.ic,
    val tableBorderWidth: Dp = 1.dp,
    val tableBorderColor: Color = Color(0xFFDADCE0),
    val tableHeaderBackground: Color = Color(0xFFF1F3F4),
    val tableCornerRadius: Dp = 6.dp,
    val imageCornerRadius: Dp = 8.dp,
    val imageOutlineWidth: Dp = 1.dp,
    val imageOutlineColor: Color = Color(0x1F000000),
    val figureCaptionMinimumWidth: Dp = 200.dp,
)

/**
 * Multiplies every block, list and heading gap, both the Dp values and the body-line fractions, by
 * one factor, and leaves text styles and heading scales untouched. For example, 0.5 turns
 * blockSpacing 16dp into 8dp and blockSpacingBodyLines 0.75 into 0.375. A factor of 0 removes all
 * these gaps.
 */
fun MarkdownStyle.withBlockSpacingScale(scale: Float): MarkdownStyle {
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

/**
 * Resizes the font and then derives the line height from the new size, ignoring any existing line
 * height: 16sp with factors 1.125 and 1.5 gives 18sp and 27sp.
 */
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
    // An em or unspecified font size has no absolute value to multiply, so it throws
    // IllegalArgumentException.
    require(fontSize.isSp) {
        "TextStyle.fontSize must be sp so Markdown reading scale has a stable body basis"
    }
    val resizedFontSize = (fontSize.value * fontSizeScale).sp
    return copy(
        fontSize = resizedFontSize,
        lineHeight = (resizedFontSize.value * lineHeightFromFontSize).sp,
    )
}

/**
 * Any level other than 1 to 5, including 0, negatives and values above 6, uses heading6.
 */
internal fun MarkdownStyle.heading(level: Int): TextStyle {
    val explicitOverride = when (level) {
        1 -> heading1
        2 -> heading2
        3 -> heading3
        4 -> heading4
        5 -> heading5
        else -> heading6
    }
    // Called with the raw level, so whatever level() does with out-of-range values applies here.
    val scale = headingScales.level(level)
    val bodySize = body.fontSize.requireSp("MarkdownStyle.body.fontSize")
    // An em override is relative to body, so 1.5em on a 16sp body gives 24sp. An unspecified
    // override gives body size times fontSizeFromBody.
    val fontSize = explicitOverride.fontSize.resolveAgainst(
        base = bodySize,
        fallback = bodySize * scale.fontSizeFromBody,
        label = "MarkdownStyle.heading$level.fontSize",
    )
    // Non-default values from the override win over body. The copy then replaces the raw sizes
    // with the resolved sp values. Line height in em is relative to the heading's own font size,
    // not to body.
    return body.merge(explicitOverride).copy(
        fontSize = fontSize,
        lineHeight = explicitOverride.lineHeight.resolveAgainst(
            base = fontSize,
            fallback = fontSize * scale.lineHeightFromHeading,
            label = "MarkdownStyle.heading$level.lineHeight",
        ),
    )
}

/**
 * Blocks that are not headings pass a null level, so linesBetween decides gaps that touch only one
 * heading, or none, and may return null.
 */
internal fun MarkdownStyle.headingGapBodyLines(
    previous: MarkdownBlock,
    next: MarkdownBlock,
): Float? = headingSpacing.linesBetween(
    previousLevel = (previous as? MarkdownHeading)?.level,
    nextLevel = (next as? MarkdownHeading)?.level,
)

/**
 * Returns a whole style with body swapped for the quote text. Content nested in a quote therefore
 * measures headings and footnotes from the quote font size.
 */
internal fun MarkdownStyle.quoteContentStyle(): MarkdownStyle {
    val bodySize = body.fontSize.requireSp("MarkdownStyle.body.fontSize")
    val fontSize = quoteText.fontSize.resolveAgainst(
        base = bodySize,
        fallback = bodySize,
        label = "MarkdownStyle.quoteText.fontSize",
    )
    // An sp body line height carries over unchanged. An em one is applied to the new quote font
    // size, so a 1.5em body with an 18sp quote gives 27sp.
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

/**
 * With no footnote size set, the size is 7/8 of body, so a 16sp body gives 14sp.
 */
internal fun MarkdownStyle.footnoteContentTextStyle(): TextStyle {
    val bodySize = body.fontSize.requireSp("MarkdownStyle.body.fontSize")
    return body.merge(footnote).copy(
        fontSize = footnote.fontSize.resolveAgainst(
            base = bodySize,
            fallback = bodySize * 7f / 8f,
            label = "MarkdownStyle.footnote.fontSize",
        ),
        lineHeight = when {
            // The footnote's own line height wins.
            // An sp body line height shrinks by the same 7/8 as the default footnote size, so 24sp
            // becomes 21sp. An em value already follows the font size, so it is kept as is.
            footnote.lineHeight != TextUnit.Unspecified -> footnote.lineHeight
            body.lineHeight.isSp -> body.lineHeight * 7f / 8f
            body.lineHeight.isEm -> body.lineHeight
            else -> TextUnit.Unspecified
        },
    )
}

/**
 * Unlike the other resolvers, this never throws. It returns null when body size is not sp or line
 * height is unspecified. An em line height becomes sp: 16sp times 1.5em gives 24sp.
 */
internal fun MarkdownStyle.bodyLineHeightSpOrNull(): TextUnit? {
    val bodySize = body.fontSize
    if (!bodySize.isSp) return null
    return when {
        body.lineHeight.isSp -> body.lineHeight
        body.lineHeight.isEm -> bodySize * body.lineHeight.value
        else -> null
    }
}

/**
 * sp passes through, em scales base, and unspecified takes fallback. Any other unit fails with an
 * error naming label.
 */
private fun TextUnit.resolveAgainst(
    base: TextUnit,
    fallback: TextUnit,
    label: String,
): TextUnit {
    return when {
        isSp -> this
        isEm -> base * value
        this == TextUnit.Unspecified -> fallback
        else -> error("$label must be sp, em, or unspecified")
    }
}

/**
 * Returns the receiver so callers can validate and assign in one step.
 */
private fun TextUnit.requireSp(label: String): TextUnit {
    require(isSp) { "$label must be sp so relative heading sizes have a stable body basis" }
    return this
}

private fun TextUnit.scaledIfSpecified(scale: Float): TextUnit =
    if (this == TextUnit.Unspecified) this else this * scale

/**
 * Scales only the before and after gaps. Other fields are copied as they are.
 */
private fun MarkdownHeadingLevelSpacing.scaled(scale: Float): MarkdownHeadingLevelSpacing =
    copy(
        beforeBodyLines = beforeBodyLines * scale,
        afterBodyLines = afterBodyLines * scale,
    )
