package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

// 配信一覧。items が無ければ空リスト。
@Serializable
internal data class StreamList(
    val items: List<Stream> = emptyList(),
)
