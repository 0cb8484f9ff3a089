@file:JvmName("AndroidSsoKt")

package pro.s3810.akibak.platform

import android.util.Base64

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import java.security.SecureRandom
import java.util.Locale

import pro.s3810.akibak.screens.AppleButtonDrawn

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

private val rng = SecureRandom()

@Composable
actual fun AppleSignInButton(
    enabled: Boolean, onClick: () -> Unit, modifier: Modifier,
) = AppleButtonDrawn(enabled, onClick, modifier)

/** 利用者が自分で閉じただけか（空メッセージも閉じた扱い）。 */
internal fun userClosed(msg: String): Boolean {
    // Locale.ROOT keeps lowercasing independent of the device language.
    val lower = msg.lowercase(Locale.ROOT)
    if (lower.isBlank()) return true
    // Setup words win over cancel phrases, so such a message is never treated as the user closing.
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
    // Only the first bracketed number of 1–6 digits is checked. For example, "[28444] ..." gives
    // "28444", which is in the set.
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
 * n random bytes, base64url with no padding or wrap: 32 bytes give 43 chars and 16 give 22.
 */
internal fun randomUrlSafe(n: Int) = ByteArray(n).also { rng.nextBytes(it) }.let { b64url(it) }
