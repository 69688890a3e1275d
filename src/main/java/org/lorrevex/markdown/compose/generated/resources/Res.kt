/*
 * Resolves resource paths against this module's composeResources directory. The nested empty
 * objects serve as receivers that the resource properties extend.
 */
package org.lorrevex.markdown.compose.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal object Res {
  /**
   * Prepends the module prefix, so readBytes("drawable/ic_check_16dp.xml") reads the file named by
   * that icon's item path. The call suspends while the bytes are read.
   */
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/org.lorrevex.markdown.compose.generated.resources/" + path)

  public fun getUri(path: String): String =
    getResourceUri("composeResources/org.lorrevex.markdown.compose.generated.resources/" + path)

  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
