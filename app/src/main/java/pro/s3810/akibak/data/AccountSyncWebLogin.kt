package pro.s3810.akibak.data

import io.ktor.http.URLBuilder
import pro.s3810.akibak.api.AUTH_WEB_BASE
import pro.s3810.akibak.platform.Pkce
import pro.s3810.akibak.platform.platformName

private class AccountSyncWebLogin(
    private val provider: String,
    private val sync: AccountSync,
) {
    // ブラウザで開く IdP ログイン URL（PKCE）
    fun buildUrl(pkce: Pkce): String {
        val b = URLBuilder("$AUTH_WEB_BASE/auth/login")
        with(b.parameters) {
            append("provider", provider)
            append("platform", platformName)
            // The state comes back with the redirect so that the callback can be matched to this
            // login.
            append("state", pkce.state)
            append("code_challenge", pkce.challenge)
            // S256 means the challenge is the SHA-256 of the PKCE verifier.
            append("code_challenge_method", "S256")
            append("device_id", sync.deviceId())
            append("redirect_uri", sync.sso.redirectUri)
        }
        // buildString URL-encodes every parameter value.
        return b.buildString()
    }
}
