/*
 * Supplies the OkHttp-backed Ktor client engine used on Android.
 */
package pro.s3810.akibak.platform

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp

fun platformHttpEngine(): HttpClientEngine = OkHttp.create()
