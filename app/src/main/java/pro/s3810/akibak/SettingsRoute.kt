/*
 * Serializable singleton with no fields, so every encoded instance is identical.
 */
package pro.s3810.akibak

import kotlinx.serialization.Serializable

@Serializable
object SettingsRoute
