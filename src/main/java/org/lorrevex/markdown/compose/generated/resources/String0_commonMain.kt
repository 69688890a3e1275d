/*
 * Declares three string resources keyed close_image_viewer, next_image and previous_image, each
 * stored in the common strings file with no qualifiers. A collector registers all three by key.
 */
@file:OptIn(InternalResourceApi::class)

package org.lorrevex.markdown.compose.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix shared by every item below.
 */
private const val MD: String = "composeResources/org.lorrevex.markdown.compose.generated.resources/"

/**
 * by lazy builds the resource on first access and reuses it afterwards.
 */
internal val Res.string.close_image_viewer: StringResource by lazy {
  // The id is the key prefixed with string:, and offset and size select this entry's bytes within
  // the shared strings file.
  StringResource(
    id = "string:close_image_viewer",
    key = "close_image_viewer",
    items = setOf(
      ResourceItem(
        qualifiers = setOf(),
        path = "${MD}values/strings.commonMain.cvr",
        offset = 10,
        size = 50
      ),
    )
  )
}

internal val Res.string.next_image: StringResource by lazy {
  StringResource(
    id = "string:next_image",
    key = "next_image",
    items = setOf(
      ResourceItem(
        qualifiers = setOf(),
        path = "${MD}values/strings.commonMain.cvr",
        offset = 61,
        size = 34
      ),
    )
  )
}

internal val Res.string.previous_image: StringResource by lazy {
  StringResource(
    id = "string:previous_image",
    key = "previous_image",
    items = setOf(
      ResourceItem(
        qualifiers = setOf(),
        path = "${MD}values/strings.commonMain.cvr",
        offset = 96,
        size = 42
      ),
    )
  )
}

@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Map keys match each resource's key field; put replaces any entry already held under that key.
  map.put("close_image_viewer", Res.string.close_image_viewer)
  map.put("next_image", Res.string.next_image)
  map.put("previous_image", Res.string.previous_image)
}
