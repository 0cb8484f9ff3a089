/*
 * Flags for which sign-in providers are enabled in the app and on the web; canLink reads only the
 * web flags.
 */
package pro.s3810.akibak.api

data class AuthStatus(
    val appApple: Boolean, val appGoogle: Boolean, val webApple: Boolean,
    val appLine: Boolean = false,
    val webGoogle: Boolean = false, val webLine: Boolean = false,
) {
    /** Web側で連携できるプロバイダかどうか。未知のプロバイダはfalse。 */
    fun canLink(provider: String) = when (provider) {
        "google" -> webGoogle
        "apple" -> webApple
        "line" -> webLine
        else -> false
    }
}
