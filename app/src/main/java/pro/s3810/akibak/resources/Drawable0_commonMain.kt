/*
 * Declares six drawable resources as lazy extension properties on Res.drawable, each pointing at
 * one webp file, and registers them by name into a map the caller supplies. The collector reads
 * every property, so one call creates all six objects.
 */
package pro.s3810.akibak.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This matches the prefix that Res.readBytes and Res.getUri add, so "drawable/rinka_card.webp"
 * resolves to the same file either way.
 */
private const val MD: String = "composeResources/pro.s3810.akibak.resources/"

/**
 * The id has the form "type:name". The single item has an empty qualifier set, so it is the only
 * variant and serves every configuration.
 */
internal val Res.drawable.rinka_card: DrawableResource by lazy {
      DrawableResource("drawable:rinka_card", setOf(
        ResourceItem(setOf(), "${MD}drawable/rinka_card.webp", -1, -1),
      ))
    }

internal val Res.drawable.rinka_happy: DrawableResource by lazy {
      DrawableResource("drawable:rinka_happy", setOf(
        ResourceItem(setOf(), "${MD}drawable/rinka_happy.webp", -1, -1),
      ))
    }

internal val Res.drawable.rinka_smile: DrawableResource by lazy {
      DrawableResource("drawable:rinka_smile", setOf(
        ResourceItem(setOf(), "${MD}drawable/rinka_smile.webp", -1, -1),
      ))
    }

internal val Res.drawable.rinka_tcg: DrawableResource by lazy {
      DrawableResource("drawable:rinka_tcg", setOf(
        ResourceItem(setOf(), "${MD}drawable/rinka_tcg.webp", -1, -1),
      ))
    }

internal val Res.drawable.rinka_thinking: DrawableResource by lazy {
      DrawableResource("drawable:rinka_thinking", setOf(
        ResourceItem(setOf(), "${MD}drawable/rinka_thinking.webp", -1, -1),
      ))
    }

internal val Res.drawable.rinka_wink: DrawableResource by lazy {
      DrawableResource("drawable:rinka_wink", setOf(
        ResourceItem(setOf(), "${MD}drawable/rinka_wink.webp", -1, -1),
      ))
    }

/**
 * Filling a map the caller owns lets ActualResourceCollectors combine entries into one table.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // put replaces any existing entry, so a repeated name would keep only the resource written last.
  map.put("rinka_card", Res.drawable.rinka_card)
  map.put("rinka_happy", Res.drawable.rinka_happy)
  map.put("rinka_smile", Res.drawable.rinka_smile)
  map.put("rinka_tcg", Res.drawable.rinka_tcg)
  map.put("rinka_thinking", Res.drawable.rinka_thinking)
  map.put("rinka_wink", Res.drawable.rinka_wink)
}
