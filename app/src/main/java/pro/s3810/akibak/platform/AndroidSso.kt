/*
 * Implements SsoPlatform on Android. Google sign-in asks Credential Manager for an ID token, using
 * the activity that AndroidSsoHost holds. Web OAuth opens a Custom Tab and suspends on
 * AndroidSsoHost's waiter until a redirect or a cancel arrives. googleFailure sorts credential
 * errors using userClosed and configIssue, which share STRONG_CONFIG and GMS_CODE. pkce builds its
 * random values with randomUrlSafe over one SecureRandom. Failures come back as SsoResult or
 * WebBack values carrying user-facing text.
 */
package pro.s3810.akibak.platform

import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import pro.s3810.akibak.screens.AppleButtonDrawn

/**
 * Android のサインイン実装。Google は Credential Manager で、
 * Apple / web OAuth は Custom Tabs のリダイレクト（[AndroidSsoHost]）で行う。
 * Apple はブラウザで開く想定で、[apple] は即 Failed を返す。
 */
class AndroidSso : SsoPlatform {

    /**
     * Kept false to match apple(), which returns Failed without attempting anything.
     */
    override val appleNative = false
    // Web 向け OAuth のリダイレクト先
    override val redirectUri = AUTH_CALLBACK

    /**
     * A blank web client id disables Google, so google() fails before it touches Credential
     * Manager.
     */
    override val googleReady: Boolean
        get() = SsoConfig.googleWebClientId.isNotBlank()

    override suspend fun google(): SsoResult {
        if (!googleReady) return SsoResult.Failed("Google のログインは準備中だよ")
        // AndroidSsoHost holds the activity weakly, so it can be gone if the screen was destroyed,
        // and Credential Manager needs a live activity to show its UI.
        val activity = AndroidSsoHost.activity()
            ?: return SsoResult.Failed("画面を開き直してね")
        // ウェブ用 OAuth クライアント id を指定する
        val option = GetSignInWithGoogleOption.Builder(
            SsoConfig.googleWebClientId,
        ).build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()
        return try {
            // Suspends until the user picks an account or the request fails; a
            // GetCredentialException goes to googleFailure.
            val response = CredentialManager.create(activity).getCredential(activity, request)
            val cred = response.credential
            // Only a CustomCredential of the Google ID token type carries a token; any other
            // credential type is logged and reported as a failure rather than parsed.
            if (cred is CustomCredential &&
                cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                SsoResult.Google(GoogleIdTokenCredential.createFrom(cred.data).idToken)
            } else {
                val msg = "Google: 受け取った資格情報の種類 ${cred.type}"
                Log.w(TAG, msg)
                LoginDiag.note(msg)
                SsoResult.Failed("Google から受け取れなかったよ")
            }
        } catch (e: GetCredentialException) {
            googleFailure(e)
        } catch (e: Exception) {
            // GetCredentialException 以外の例外も握りつぶさず返す
            val msg = "Google: ${e.javaClass.simpleName}: ${e.message.orEmpty().take(120)}"
            Log.w(TAG, msg)
            LoginDiag.note(msg)
            // The exception class name is shown to the user as a code, while the message appears
            // only in the log, cut to 120 characters.
            SsoResult.Failed("Google でログインできなかったよ（コード：${e.javaClass.simpleName}）")
        }
    }

    /**
     * Credential Manager の失敗を「出したい文言 + デバッグコード」に変換する。
     * - 利用者が閉じただけ → キャンセル（黙って戻る）
     * - Google 側の設定の問題（[28444] など）や取消 → 再試行文言＋コード
     * - アカウント無し（NoCredential）→ アカウント無し文言＋コード
     * - その他 → ログインできなかった文言＋コード
     */
    private fun googleFailure(e: GetCredentialException): SsoResult {
        // デバッグ用に型名・type・メッセージをログと診断ノートへ出す
        val message = e.errorMessage?.toString().orEmpty().ifBlank { e.message.orEmpty() }
        // Keeps only the part after the last dot, so the log line stays short.
        val errorType = e.type.substringAfterLast('.')
        val detail = "${e.javaClass.simpleName} type=$errorType message=${message.take(160)}"
        Log.w(TAG, "Google: $detail")
        LoginDiag.note("Google: $detail")

        // デバッグ用のコード。[28444] など
        val code = GMS_CODE.find(message)?.value?.let { "・$it" }.orEmpty()
        // With the message "[10] Developer console is not set up", code is "・[10]", raw is
        // "・Developer console is not set up", and debug becomes
        // "GetCredentialCancellationException・[10]・Developer console is not set up".
        val raw = message.takeIf { it.isNotBlank() }
            ?.let { "・" + GMS_CODE.replace(it, "").trim().take(60) }.orEmpty()
        val debug = "${e.javaClass.simpleName}$code$raw"
        // Branch order matters: a cancellation is silent only when userClosed accepts its message.
        // A NoCredentialException whose message looks like a config problem falls through to the
        // config branch. Any other cancellation gets the retry text.
        return when {
            e is GetCredentialCancellationException && userClosed(message) -> SsoResult.Cancelled
            e is NoCredentialException && !configIssue(message) ->
                SsoResult.Failed("この端末に Google アカウントが見つからなかったよ（コード：$debug）")
            configIssue(message) || e is GetCredentialCancellationException ->
                SsoResult.Failed(
                    "Google 側の準備がまだかもしれないよ。少し時間をおいて、もう一度ためしてね" +
                        "（コード：$debug）",
                )
            else -> SsoResult.Failed("Google でログインできなかったよ（コード：$debug）")
        }
    }

    override suspend fun apple(): SsoResult =
        SsoResult.Failed("Apple はブラウザで開くよ")

    /**
     * The verifier is 32 random bytes in unpadded URL-safe Base64, which is 43 characters. The
     * challenge is the same encoding of the verifier's SHA-256. The third value is 16 random
     * bytes, which is 22 characters.
     */
    override fun pkce(): Pkce {
        val verifier = randomUrlSafe(32)
        val challenge = b64url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        return Pkce(verifier, challenge, randomUrlSafe(16))
    }

    override suspend fun openWebAuth(url: String): WebBack {
        val activity = AndroidSsoHost.activity()
            ?: return WebBack.Failed("画面を開き直してね")
        // The waiter exists before the tab opens, so a fast redirect still finds it; begin also
        // completes any earlier waiter with null.
        val pending = AndroidSsoHost.begin()
        try {
            CustomTabsIntent.Builder().setShowTitle(true).build()
                .launchUrl(activity, Uri.parse(url))
        } catch (_: Exception) {
            // Completes and clears this waiter so it does not stay pending in AndroidSsoHost.
            AndroidSsoHost.abandon(pending)
            return WebBack.Failed("ブラウザを開けなかったよ")
        }
        // リダイレクトで完了するか、利用者がブラウザを閉じる（resume による取消）まで待つ
        val uri = pending.await()
        // A null URI comes from onResume's delayed check or from a newer begin call, and both are
        // reported as Cancelled.
        return if (uri != null) WebBack.Url(uri.toString()) else WebBack.Cancelled
    }
}

/**
 * OAuth のリダイレクト先。
 */
const val AUTH_CALLBACK = "pro.s3810.android.akibak://auth/callback"

internal const val TAG = "AkibaSso"

// GMS のエラーコード（[28444] など）
internal val GMS_CODE = Regex("\\[\\d{1,6}]")

// 設定の問題を強く示す語
private val STRONG_CONFIG = listOf(
    "developer console", "reauth", "not set up", "misconfigured", "unregistered",
)

/**
 * One shared SecureRandom serves every randomUrlSafe call.
 */
private val rng = SecureRandom()

@Composable
fun AppleSignInButton(
    enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier,
) = AppleButtonDrawn(enabled, onClick, modifier)

/** 利用者が自分で閉じただけか（空メッセージも閉じた扱い）。 */
internal fun userClosed(msg: String): Boolean {
    val lower = msg.lowercase(Locale.ROOT)
    if (lower.isBlank()) return true
    // Strong config words win over close phrases, so "canceled by user, not set up" is not treated
    // as a close.
    if (STRONG_CONFIG.any { lower.contains(it) }) return false
    return listOf(
        "cancelled by the user", "canceled by the user", "cancelled by user", "canceled by user",
        "user cancel", "activity is cancelled", "activity is canceled",
    ).any { lower.contains(it) }
}

/** Google 側の設定の問題らしいか（文言か GMS のコードで判定）。 */
internal fun configIssue(msg: String): Boolean {
    val lower = msg.lowercase(Locale.ROOT)
    if (STRONG_CONFIG.any { lower.contains(it) }) return true
    // Only the first bracketed number in the message is checked, and it is compared as text
    // against the fixed set.
    val code = GMS_CODE.find(msg)?.value?.trim('[', ']')
    return code != null && setOf(
        "10", "16", "28433", "28434", "28435", "28436", "28437", "28438", "28439", "28440",
        "28441", "28442", "28443", "28444", "12500",
    ).contains(code)
}

// URL_SAFE | NO_PADDING | NO_WRAP
internal fun b64url(b: ByteArray) =
    Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

/**
 * Encodes n random bytes with b64url, which gives about 4n/3 characters with no padding.
 */
internal fun randomUrlSafe(n: Int) = ByteArray(n).also { rng.nextBytes(it) }.let { b64url(it) }
