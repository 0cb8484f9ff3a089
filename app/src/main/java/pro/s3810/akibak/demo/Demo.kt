package pro.s3810.akibak.demo

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import pro.s3810.akibak.api.ApiTarget

/**
 * デモモードの状態。
 *
 * `on = true` の間だけ、[now] が固定の [NOW] を返す。
 */
object Demo {

    var on: Boolean = false

    /** デモモードで「今日」とみなす日付。 */
    val TODAY: LocalDate = LocalDate(2026, 10, 1)

    /**
     * デモモード時の「現在」。
     *
     * 2026-10-01T01:00Z = JST 10:00。本番は常に [Clock.System] だけを見る
     * （= この定数は on のときしか効かない）。
     */
    val NOW: Instant = Instant.parse("2026-10-01T01:00:00Z")

    /**
     * Read on every call, so flipping [on] switches the clock at once without rebuilding anything.
     */
    fun now(): Instant = if (on) NOW else Clock.System.now()
}

/**
 * 永続データの保存先キー。
 *
 * デモモード中は "demo"、それ以外は現在の [ApiTarget] のキー。
 */
fun dataScope(): String = if (Demo.on) "demo" else ApiTarget.current.key
