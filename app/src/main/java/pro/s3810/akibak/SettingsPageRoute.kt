/*
 * Serializable value carrying one string key, encoded by kotlinx.serialization.
 */
package pro.s3810.akibak

import kotlinx.serialization.Serializable

@Serializable
data class SettingsPageRoute(val key: String)
