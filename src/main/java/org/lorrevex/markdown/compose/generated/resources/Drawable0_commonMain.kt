/*
 * Declares one lazily built DrawableResource per vector icon. Each has the id "drawable:<name>"
 * and a single qualifier-free XML item under the shared MD path prefix.
 * _collectCommonMainDrawable0Resources registers all seven under their bare names, and that is how
 * Res.allDrawableResources gets its entries. Each property builds its resource only on first read
 * and reuses it afterwards.
 */
@file:OptIn(InternalResourceApi::class)

package org.lorrevex.markdown.compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res.readBytes and Res.getUri prepend, so an item path here names
 * the same file those functions resolve. For example, ic_check_16dp becomes
 * composeResources/org.lorrevex.markdown.compose.generated.resources/drawable/ic_check_16dp.xml.
 */
private const val MD: String = "composeResources/org.lorrevex.markdown.compose.generated.resources/"

/**
 * The hash annotation targets the lazy delegate rather than the property itself, and each icon
 * carries its own value.
 */
@delegate:ResourceContentHash(hash = -67123647)
internal val Res.drawable.ic_arrow_back_24dp: DrawableResource by lazy {
      // An empty qualifiers set makes this the only variant, so it is chosen for every
      // configuration. Every item in this file passes -1 for both offset and size.
      DrawableResource(
    id = "drawable:ic_arrow_back_24dp",
    items = setOf(
      ResourceItem(
        qualifiers = setOf(),
        path = "${MD}drawable/ic_arrow_back_24dp.xml",
        offset = -1,
        size = -1
      ),
    )
  )
}

@delegate:ResourceContentHash(hash = 1304932659)
internal val Res.drawable.ic_check_16dp: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_check_16dp",
    items = setOf(
      ResourceItem(
        qualifiers = setOf(),
        path = "${MD}drawable/ic_check_16dp.xml",
        offset = -1,
        size = -1
      ),
    )
  )
}

@delegate:ResourceContentHash(hash = -1208491340)
internal val Res.drawable.ic_check_box_20dp: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_check_box_20dp",
    items = setOf(
      ResourceItem(
        qualifiers = setOf(),
        path = "${MD}drawable/ic_check_box_20dp.xml",
        offset = -1,
        size = -1
      ),
    )
  )
}

@delegate:ResourceContentHash(hash = -153922016)
internal val Res.drawable.ic_check_box_outline_blank_20dp: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_check_box_outline_blank_20dp",
    items = setOf(
      ResourceItem(
        qualifiers = setOf(),
        path = "${MD}drawable/ic_check_box_outline_blank_20dp.xml",
        offset = -1,
        size = -1
      ),
    )
  )
}

@delegate:ResourceContentHash(hash = 535967657)
internal val Res.drawable.ic_chevron_left_24dp: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_chevron_left_24dp",
    items = setOf(
      ResourceItem(
        qualifiers = setOf(),
        path = "${MD}drawable/ic_chevron_left_24dp.xml",
        offset = -1,
        size = -1
      ),
    )
  )
}

@delegate:ResourceContentHash(hash = -1749509372)
internal val Res.drawable.ic_chevron_right_24dp: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_chevron_right_24dp",
    items = setOf(
      ResourceItem(
        qualifiers = setOf(),
        path = "${MD}drawable/ic_chevron_right_24dp.xml",
        offset = -1,
        size = -1
      ),
    )
  )
}

@delegate:ResourceContentHash(hash = -1757813377)
internal val Res.drawable.ic_content_copy_16dp: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_content_copy_16dp",
    items = setOf(
      ResourceItem(
        qualifiers = setOf(),
        path = "${MD}drawable/ic_content_copy_16dp.xml",
        offset = -1,
        size = -1
      ),
    )
  )
}

/**
 * The map keys are the property names without the "drawable:" prefix that each id carries, so
 * lookups use "ic_check_16dp" rather than "drawable:ic_check_16dp". Each put reads its property,
 * so one call builds all seven resources. A repeated key would replace the earlier entry.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("ic_arrow_back_24dp", Res.drawable.ic_arrow_back_24dp)
  map.put("ic_check_16dp", Res.drawable.ic_check_16dp)
  map.put("ic_check_box_20dp", Res.drawable.ic_check_box_20dp)
  map.put("ic_check_box_outline_blank_20dp", Res.drawable.ic_check_box_outline_blank_20dp)
  map.put("ic_chevron_left_24dp", Res.drawable.ic_chevron_left_24dp)
  map.put("ic_chevron_right_24dp", Res.drawable.ic_chevron_right_24dp)
  map.put("ic_content_copy_16dp", Res.drawable.ic_content_copy_16dp)
}
