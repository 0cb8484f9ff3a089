/*
 * Serializable list of CosWork items, empty when the items field is absent.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class CosWorks(val items: List<CosWork> = emptyList())
