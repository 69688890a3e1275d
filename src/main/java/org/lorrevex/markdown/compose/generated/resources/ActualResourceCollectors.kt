/*
 * Builds lookup maps from resource name to resource for this module's Res holder, one map per
 * resource kind. Each map is built on first access. Drawables and strings are filled by collector
 * functions, while string arrays, plurals and fonts stay empty maps.
 */
@file:OptIn(InternalResourceApi::class)

package org.lorrevex.markdown.compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate runs the collector once, on first read, and every later read returns that same
 * map instance.
 */
internal actual val Res.allDrawableResources: Map<String, DrawableResource> by
    lazy {
        val map = mutableMapOf<String, DrawableResource>()
        _collectCommonMainDrawable0Resources(map)
        map
    }

internal actual val Res.allStringResources: Map<String, StringResource> by
    lazy {
        val map = mutableMapOf<String, StringResource>()
        // Filled by _collectCommonMainString0Resources, the string counterpart of the drawable
        // collector.
        _collectCommonMainString0Resources(map)
        map
    }

/**
 * No collector is called here, so this map always stays empty.
 */
internal actual val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>()
}

internal actual val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>()
}

internal actual val Res.allFontResources: Map<String, FontResource> by
    lazy {
        mutableMapOf<String, FontResource>()
    }
