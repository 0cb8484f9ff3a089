@file:JvmName("DemoKt")

package pro.s3810.akibak.demo

import pro.s3810.akibak.api.ApiTarget

/**
 * 永続データの保存先キー。
 *
 * デモモード中は "demo"、それ以外は現在の [ApiTarget] のキー。
 */
fun dataScope(): String = if (Demo.on) "demo" else ApiTarget.current.key
