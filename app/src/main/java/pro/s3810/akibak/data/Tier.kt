/*
 * Four ascending levels, each with a display label, a star count from 0 to 3, and a description.
 */
package pro.s3810.akibak.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Tier(val label: String, val stars: Int, val note: String) {
    /**
     * SerialName fixes the encoded names, so renaming a constant does not change how stored data
     * is read.
     */
    @SerialName("kininaru") Kininaru("気になる", 0, "通知なし。推しの一覧とカレンダーにだけ出す"),
    @SerialName("yuru") Yuru("ゆる推し", 1, "新しいイベント・動画を週1回（または1日1回）まとめて"),
    @SerialName("oshi") Oshi("推し", 2, "イベント・ライブ、申し込みの締切、タレントの新着動画を、出してよい時間ごとにまとめて"),
    @SerialName("saioshi") Saioshi("最推し", 3, "グッズ・コラボ・新着動画も含めて1件ずつすぐに（箱推しの動画はまとめ）"),
}
