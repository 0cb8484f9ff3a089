/*
 * Res turns relative paths into package-scoped resource paths for byte reads and URIs. Its empty
 * nested objects exist only as receivers for the extension properties of each resource type.
 */
package pro.s3810.akibak.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class)
internal object Res {
  /**
   * Callers pass paths relative to the package folder, such as "font/dot_gothic16.ttf".
   */
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/pro.s3810.akibak.resources/" + path)

  fun getUri(path: String): String = getResourceUri("composeResources/pro.s3810.akibak.resources/" + path)

  object drawable

  object array

  object plurals

  object string

  object font
}
