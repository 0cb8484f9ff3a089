/*
 * Wraps a real Ktor HTTP engine so that requests can be answered from DemoData instead of the
 * network. All other engine members are delegated to the wrapped engine. Demo.on is checked on
 * every execute call, so switching demo mode affects the next request without rebuilding the
 * client.
 */
package pro.s3810.akibak.demo

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.callContext
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.headersOf
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.InternalAPI

/**
 * デモモードのエンジン差し込み。
 *
 * [Demo.on] の間は [DemoData] のモック応答を返し、それ以外は [real] に委譲する。
 */
@OptIn(InternalAPI::class)
class DemoSwitchEngine(
    private val real: HttpClientEngine,
) : HttpClientEngine by real {

    /**
     * Calls the interface's default install rather than the delegated one, so the client's send
     * pipeline is bound to this wrapper and reaches the execute below; delegating would bind it to
     * the wrapped engine and bypass the switch.
     */
    override fun install(client: HttpClient) {
        super.install(client)
    }

    override suspend fun execute(data: HttpRequestData): HttpResponseData =
        if (Demo.on) {
            // Mock routing receives only the HTTP method name and the URL; request headers and
            // body are not passed on.
            val (status, body) = DemoData.respond(data.method.value, data.url)
            // Built by hand from the mock status, a JSON content type, the body encoded as UTF-8
            // to match the declared charset, and the current call's context.
            HttpResponseData(
                statusCode = HttpStatusCode.fromValue(status),
                requestTime = GMTDate(),
                headers = headersOf("Content-Type", "application/json; charset=utf-8"),
                version = HttpProtocolVersion.HTTP_1_1,
                body = ByteReadChannel(body.encodeToByteArray()),
                callContext = callContext(),
            )
        } else {
            real.execute(data)
        }
}
