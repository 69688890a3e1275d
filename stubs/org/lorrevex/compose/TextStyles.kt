// Stand-in for the maker's Compose bridge library (org.lorrevex.compose), which no registry
// serves: only the members this project calls.
package org.lorrevex.compose

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The library adjusts CJK typesetting here; this stand-in keeps the style as it is. */
fun TextStyle.toCjkTextStyle(): TextStyle = this

fun TextStyle.toCoreTextStyle(density: Density): org.lorrevex.core.TextStyle =
    org.lorrevex.core.TextStyle(
        // An unspecified size measures at Compose's default text size.
        fontSize = with(density) { (if (fontSize == TextUnit.Unspecified) 14.sp else fontSize).toPx() },
        fontWeight = (fontWeight ?: FontWeight.Normal).weight,
        italic = fontStyle == FontStyle.Italic,
        fontFamily = null,
    )
