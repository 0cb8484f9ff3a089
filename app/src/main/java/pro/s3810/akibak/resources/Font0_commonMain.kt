/*
 * Declares two ttf font resources as lazy extension properties on Res.font and registers them by
 * bare name into a map the caller supplies, which allFontResources uses as its contents.
 */
package pro.s3810.akibak.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/pro.s3810.akibak.resources/"

/**
 * The shape matches the drawables: a "font:" id and one item with no qualifiers under the MD
 * prefix.
 */
internal val Res.font.dela_gothic_one: FontResource by lazy {
      FontResource("font:dela_gothic_one", setOf(
        ResourceItem(setOf(), "${MD}font/dela_gothic_one.ttf", -1, -1),
      ))
    }

internal val Res.font.dot_gothic16: FontResource by lazy {
      FontResource("font:dot_gothic16", setOf(
        ResourceItem(setOf(), "${MD}font/dot_gothic16.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("dela_gothic_one", Res.font.dela_gothic_one)
  map.put("dot_gothic16", Res.font.dot_gothic16)
}
