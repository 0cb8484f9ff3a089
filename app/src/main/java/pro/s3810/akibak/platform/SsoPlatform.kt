package pro.s3810.akibak.platform

/**
 * 端末ごとのサインイン手段（Google・Apple・Web OAuth）。
 */
interface SsoPlatform {
    /** 端末に Apple のサインインがあるか。無ければ Web で開く。 */
    val appleNative: Boolean

    /** Web OAuth の戻り先。 */
    val redirectUri: String

    /** Google のサインインが設定済みか。 */
    val googleReady: Boolean

    suspend fun google(): SsoResult

    suspend fun apple(): SsoResult

    /** Web ログイン 1 回ぶんの PKCE と state。 */
    fun pkce(): Pkce

    /** ブラウザで [url] を開き、戻りのリダイレクト（か、やめた・開けなかった）を待つ。 */
    suspend fun openWebAuth(url: String): WebBack
}

/** サーバーと交換する前の、サインインの結果。 */
sealed interface SsoResult {
    data class Apple(val idToken: String, val code: String, val nonce: String) : SsoResult

    data class Google(val idToken: String) : SsoResult

    /** Web OAuth の戻りの code と、その PKCE verifier。 */
    data class WebCode(val code: String, val verifier: String) : SsoResult

    data object Cancelled : SsoResult

    /** 文面はそのまま利用者に出す。 */
    data class Failed(val message: String) : SsoResult
}

/** ブラウザから戻った結果。 */
sealed interface WebBack {
    /** 戻りのリダイレクト URL（クエリ込み）。 */
    data class Url(val url: String) : WebBack

    data object Cancelled : WebBack

    data class Failed(val message: String) : WebBack
}

/** サインインの設定。 */
object SsoConfig {
    /** Google の Web 用 OAuth クライアント ID（空なら Google は準備中）。 */
    var googleWebClientId: String = ""
}
