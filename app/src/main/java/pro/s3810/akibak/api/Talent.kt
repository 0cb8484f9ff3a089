package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

/** イベントの出演者（事務所とスラッグでタレントページにつながる）。 */
@Serializable
data class Talent(val agency: String, val slug: String, val name: String)
