/*
 * Queries the schedule endpoint for streams of chosen talents or agencies within a from/to window,
 * and decodes the JSON body into Stream items. Two helpers turn instant strings into JST local
 * times and zero-padded clock text.
 */
package pro.s3810.akibak.api

import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import pro.s3810.akibak.data.JST

/**
 * Unknown fields are skipped, and absent nullable fields decode as null.
 */
private val scheduleJson = Json {
  ignoreUnknownKeys = true
  explicitNulls = false
}

/**
 * Unparseable text yields null rather than throwing.
 */
internal fun String.toJst(): LocalDateTime? =
  runCatching { Instant.parse(this).toLocalDateTime(JST) }.getOrNull()

/**
 * Hour 9 and minute 5 give "09:05".
 */
internal fun LocalDateTime.hm(): String =
  "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"

/**
 * GET /moe/vtuber/schedule.
 * @return list on success, an empty list on 404, or null on any other HTTP status
 *         or failure (network/parse).
 */
suspend fun AkibaClient.vtSchedule(
  http: HttpClient, talents: List<String>, agencies: List<String>, from: String, to: String,
): List<Stream>? {
  // With no filter at all, no request is sent.
  if (talents.isEmpty() && agencies.isEmpty()) return emptyList()
  return runCatching {
    val statement = http.prepareGet("$API_BASE/moe/vtuber/schedule") {
      // Lists are sent comma-joined, so ["a","b"] becomes talents=a,b.
      if (talents.isNotEmpty()) parameter("talents", talents.joinToString(","))
      if (agencies.isNotEmpty()) parameter("agencies", agencies.joinToString(","))
      parameter("from", from)
      parameter("to", to)
    }
    statement.execute().let { response ->
      when {
        response.status.isSuccess() ->
          scheduleJson.decodeFromString<ScheduleResponse>(response.bodyAsText()).items
        response.status.value == 404 -> emptyList()
        else -> null
      }
    }
  }.getOrNull()
}
