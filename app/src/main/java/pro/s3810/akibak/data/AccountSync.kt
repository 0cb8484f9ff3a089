/*
 * Coordinates sign-in, linking of extra login methods, account upkeep and two-way sync of
 * favourites (oshi) and preferences between the local store and the server. A sign-in produces an
 * SsoResult, either from native SSO or from the shared PKCE web flow. loginInner trades that
 * result for a session, stores it and runs a merging sync. sync holds a mutex, GETs remote state,
 * folds it into the store through apply and mergePrefs using per-key updated_at stamps, PUTs back
 * only what the local side wins, and applies the server's reply. A 401 from link, unlink, refresh,
 * sync or a web-flow start calls expire. After a network call, a session is rewritten only if its
 * token is unchanged. Top-level helpers validate keys, parse colours and timestamps, and convert
 * Prefs to and from JSON.
 */
package pro.s3810.akibak.data

import io.ktor.client.HttpClient
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import pro.s3810.akibak.api.AUTH_WEB_BASE
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.ApiStatusException
import pro.s3810.akibak.api.ApiTarget
import pro.s3810.akibak.api.authApple
import pro.s3810.akibak.api.authExchange
import pro.s3810.akibak.api.authGoogle
import pro.s3810.akibak.api.authLogout
import pro.s3810.akibak.api.deleteAccount
import pro.s3810.akibak.api.getAccount
import pro.s3810.akibak.api.getSync
import pro.s3810.akibak.api.linkExchange
import pro.s3810.akibak.api.linkStart
import pro.s3810.akibak.api.putSync
import pro.s3810.akibak.api.unlinkIdentity
import pro.s3810.akibak.api.vtTalents
import pro.s3810.akibak.demo.Demo
import pro.s3810.akibak.platform.LoginDiag
import pro.s3810.akibak.platform.Pkce
import pro.s3810.akibak.platform.SsoPlatform
import pro.s3810.akibak.platform.SsoResult
import pro.s3810.akibak.platform.WebBack
import pro.s3810.akibak.platform.platformName

/**
 * 同期・サインインの司令塔。
 * ストア・アカウント・API・プラットフォーム SSO を束ねる。
 */
class AccountSync internal constructor(
    private val store: AppStore,
    private val accounts: AccountStore,
    private val client: AkibaClient, // タレント名簿の取得用
    private val http: HttpClient,
    internal val sso: SsoPlatform,
) {
    /**
     * Serializes sync so that a login's merging sync and a periodic syncIfStale never interleave
     * their GET, apply and PUT steps.
     */
    private val mutex = Mutex()
    /**
     * Time of the last sync attempt. sync sets it before any network call, so failed attempts also
     * count towards the syncIfStale throttle.
     */
    private var lastTry = 0L

    /** サーバーがこの端末のセッションを無効と判定したフラグ。 */
    private val _expired = MutableStateFlow(false)
    /**
     * Read-only view for the UI; only expire sets it to true, and a successful login or
     * clearExpired resets it.
     */
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * Only hides the flag; it does not restore the discarded session.
     */
    fun clearExpired() {
        _expired.value = false
    }

    /**
     * Talent key to display name roster, cached for this instance. It stays null until fetched and
     * also when the fetch returns an empty list, so an empty roster is fetched again the next time
     * it is needed.
     */
    private var talentNames: Map<String, String>? = null

    /** この端末の同期用デバイス ID（接続先ごとに決まる）。 */
    internal fun deviceId(): String {
        // The ID depends on ApiTarget.current, so switching the connection target yields a
        // different device ID for sync and auth calls.
        return store.current.pushIdFor(ApiTarget.current)
    }

    /** ネイティブの Apple サインインが使えなければ Web SSO 経路に流す。 */
    suspend fun loginApple(): LoginOutcome {
        // Without native Apple sign-in, the same "apple" provider goes through the browser flow
        // and returns a WebCode instead of an Apple result.
        val r = if (sso.appleNative) sso.apple() else webLogin("apple")
        return login(r)
    }

    /** Google はプラットフォームの SSO で取得する。 */
    suspend fun loginGoogle(): LoginOutcome = login(sso.google())

    /** LINE は Web SSO 経路。 */
    suspend fun loginLine(): LoginOutcome = login(webLogin("line"))

    /** Web SSO でログインする。 */
    private suspend fun webLogin(provider: String): SsoResult =
        webFlow(provider) { pkce -> webLoginStart(provider, pkce) }

    // ブラウザで開く IdP ログイン URL（PKCE）
    private fun webLoginStart(provider: String, pkce: Pkce): String {
        // Only the state and the challenge leave the device here; the verifier stays in the Pkce
        // until the code is exchanged. S256 tells the server that the challenge is the SHA-256 of
        // the verifier, as PKCE defines.
        val b = URLBuilder("$AUTH_WEB_BASE/auth/login")
        with(b.parameters) {
            append("provider", provider)
            append("platform", platformName)
            append("state", pkce.state)
            append("code_challenge", pkce.challenge)
            append("code_challenge_method", "S256")
            append("device_id", deviceId())
            append("redirect_uri", sso.redirectUri)
        }
        return b.buildString()
    }

    /** Web SSO の骨格。`start` で開始 URL を得て開き、戻りの URL の state を確かめて code を取り出す。
     *  ログインと連携の差は `start` の中身だけ。 */
    private suspend fun webFlow(provider: String, start: suspend (Pkce) -> String): SsoResult {
        // A fresh Pkce is made on every attempt, so a browser return from an earlier attempt
        // carries a state that no longer matches.
        val pkce = sso.pkce()
        val name = providerLabel(provider)
        // Failures while building the start URL end the flow before any browser opens; status
        // errors go through linkError, and a 401 also discards the session.
        val url = try {
            start(pkce)
        } catch (e: ApiStatusException) {
            LoginDiag.note("始める HTTP ${e.status} ${e.code.orEmpty()}")
            if (e.status == 401) expire()
            return SsoResult.Failed(linkError(e, name))
        } catch (e: Exception) {
            LoginDiag.note("始める通信 ${e::class.simpleName}")
            return SsoResult.Failed("通信できなかったよ")
        }
        // Suspends until the browser flow returns a URL, is cancelled, or fails.
        val r = sso.openWebAuth(url)
        return when (r) {
            WebBack.Cancelled -> SsoResult.Cancelled
            is WebBack.Failed -> SsoResult.Failed(r.message)
            is WebBack.Url -> {
                // A return URL that cannot be parsed counts as a failed login rather than an
                // exception.
                val parsed = runCatching { Url(r.url) }.getOrNull()
                    ?: return SsoResult.Failed("${name} でログインできなかったよ")
                // The state must equal the one sent in this attempt; otherwise the code is never
                // extracted or exchanged.
                if (parsed.parameters["state"] != pkce.state) {
                    return SsoResult.Failed("ログインの確認が合わなかったよ。もう一度ためしてね")
                }
                // 戻りの URL が code の代わりに error を運ぶことがある
                parsed.parameters["error"]?.let { err ->
                    LoginDiag.note("$name: 戻りの error=${err.take(40)}")
                    return when (err) {
                        "cancel" -> SsoResult.Cancelled
                        "bad_request" -> SsoResult.Failed(
                            "ログインの確認が合わなかったよ。アプリを最新にして、もう一度ためしてね")
                        "expired" -> SsoResult.Failed("時間切れになったよ。もう一度ためしてね")
                        "not_ready" -> SsoResult.Failed("${name} でのログインはまだ準備中だよ")
                        "rate_limited" -> SsoResult.Failed("しばらく待ってから、もう一度ためしてね")
                        else -> SsoResult.Failed("${name} でログインできなかったよ")
                    }
                }
                // The code is returned together with this attempt's verifier; loginInner or link
                // later sends both to the server.
                val code = parsed.parameters["code"]
                    ?: return SsoResult.Failed("${name} でログインできなかったよ")
                SsoResult.WebCode(code, pkce.verifier)
            }
        }
    }

    /** 連携・開始 API のエラーをユーザー向けの文面へ。 */
    private fun linkError(e: ApiStatusException, name: String): String = when {
        // Specific error codes are checked before statuses. For example, a 404 with code
        // not_linked gives the not-linked text, not the not-ready one. invalid_code is only
        // reached when the status is not 401, 404, 429 or 503.
        e.code == "identity_in_use" ->
            "その${name}のログインは、別のアカウントで使われています。そちらでログインするか、別の方法をつないでね"
        e.code == "provider_already_linked" ->
            "${name}はもうつないであるよ"
        e.code == "last_identity" ->
            "最後のひとつのログイン方法は外せないよ。先に別の方法をつないでね"
        e.code == "not_linked" ->
            "${name}はつないでいないよ"
        e.status == 401 ->
            "ログインが切れたよ。もう一度ログインしてね"
        e.status == 404 || e.status == 503 || e.code == "not_ready" ->
            "${name}はまだ準備中だよ"
        e.status == 429 ->
            "しばらく待ってから、もう一度ためしてね"
        else -> when (e.code) {
            "invalid_code" -> "時間切れになったよ。もう一度ためしてね"
            else -> "うまくいかなかったよ（${e.status}）"
        }
    }

    /** ログイン中のアカウントに別のログイン方法をつなぐ。 */
    suspend fun link(provider: String): LinkOutcome {
        // Linking needs a signed-in session; its token authorizes both the start and the exchange.
        val session = accounts.current() ?: return LinkOutcome.Failed("ログインしてからつないでね")
        val name = providerLabel(provider)
        // Only the start step differs from login: linkStart is called with the session token, so
        // the browser result is attached to this account.
        return when (val r = webFlow(provider) { pkce ->
            http.linkStart(session.token, provider, platformName,
                pkce.state, pkce.challenge, deviceId(), sso.redirectUri)
        }) {
            SsoResult.Cancelled -> LinkOutcome.Cancelled
            is SsoResult.Failed -> LinkOutcome.Failed(r.message)
            is SsoResult.WebCode -> try {
                // added is false when the server already had this provider linked; that still
                // counts as Ok, but with the already-linked text.
                val acc = http.linkExchange(session.token, r.code, r.verifier, deviceId())
                // 途中でセッションが替わっていたら古いセッションへは書き戻さない
                accounts.current()?.takeIf { it.token == session.token }
                    ?.let { accounts.set(it.copy(account = acc.account)) }
                LinkOutcome.Ok(
                    if (acc.added) "${name}をつないだよ。次から${name}でもこのアカウントにログインできるよ"
                    else "${name}はもうつないであるよ"
                )
            } catch (e: ApiStatusException) {
                LoginDiag.note("つなぐ HTTP ${e.status} ${e.code.orEmpty()}")
                if (e.status == 401) expire()
                LinkOutcome.Failed(linkError(e, name))
            } catch (e: Exception) {
                LinkOutcome.Failed("通信できなかったよ")
            }
            else -> LinkOutcome.Failed("${name}をつなげなかったよ")
        }.also {
            // 診断はいつも取り出し、失敗時だけエラー記録に添える
            val diag = LoginDiag.take()?.let { d -> "｜$d" }.orEmpty()
            (it as? LinkOutcome.Failed)?.let { f ->
                noteError("つなぐ ${name}：${f.message}$diag")
            }
        }
    }

    /** ログイン方法を外す。 */
    suspend fun unlink(provider: String): LinkOutcome {
        // Without a session there is nothing to unlink, and no request is made.
        val session = accounts.current() ?: return LinkOutcome.Failed("ログインしていないよ")
        val name = providerLabel(provider)
        return try {
            // The server returns the updated account, which replaces the stored one only if the
            // session is unchanged.
            val acc = http.unlinkIdentity(session.token, provider)
            // 途中でセッションが替わっていたら古いセッションへは書き戻さない
            accounts.current()?.takeIf { it.token == session.token }
                ?.let { accounts.set(it.copy(account = acc)) }
            LinkOutcome.Ok("${name}を外したよ。${name}ではこのアカウントにログインできなくなったよ")
        } catch (e: ApiStatusException) {
            if (e.status == 401) expire()
            // 404: 端末の account がサーバーと食い違っているので取り直す
            if (e.status == 404) refreshAccount()
            // A 404 with any code other than not_ready means the provider is not linked. A 404
            // with not_ready falls through to linkError's not-ready text.
            LinkOutcome.Failed(
                if (e.status == 404 && e.code != "not_ready") "${name}はつないでいないよ"
                else linkError(e, name)
            )
        } catch (e: Exception) {
            LinkOutcome.Failed("通信できなかったよ")
        }
    }

    /** 日時と接続先を付けてエラー記録に残す。 */
    private fun noteError(line: String) {
        store.editRemote {
            // Time is taken when the store edit runs, in the JST zone, so the record shows that
            // zone regardless of device settings.
            val time = Clock.System.now().toLocalDateTime(JST)
            val hh = time.hour.toString().padStart(2, '0')
            val mm = time.minute.toString().padStart(2, '0')
            // The record reads "date HH:MM target｜line" in JST, with hour and minute zero-padded
            // (9:05 becomes "09:05"). Each new record replaces the previous lastLoginError.
            it.copy(lastLoginError = "${time.date} $hh:$mm ${ApiTarget.current.key}｜$line")
        }
    }

    /** サインインの共通後段。失敗・やめた時は診断を添えてエラー記録に残す。 */
    private suspend fun login(r: SsoResult): LoginOutcome {
        // Every attempt ends here, whether the SsoResult came from native SSO or from the web
        // flow.
        val out = loginInner(r)
        // Diagnostics are taken after every attempt, even a successful one, so notes do not carry
        // over into the next attempt.
        val diag = LoginDiag.take()
        // A failure stores its message plus "｜diag". A cancellation is recorded only if there are
        // diagnostics. A success records nothing, so the previous lastLoginError stays.
        val msg = when (out) {
            is LoginOutcome.Failed -> out.message + diag?.let { "｜$it" }.orEmpty()
            LoginOutcome.Cancelled -> diag?.let { "（やめた）$it" }
            else -> null
        }
        msg?.let { noteError(it) }
        return out
    }

    private suspend fun loginInner(r: SsoResult): LoginOutcome {
        // Cancelled and Failed results return before any request; only the three token kinds reach
        // the server.
        val auth = try {
            when (r) {
                is SsoResult.Apple -> http.authApple(r.idToken, r.code, r.nonce, deviceId())
                is SsoResult.Google -> http.authGoogle(r.idToken, deviceId())
                is SsoResult.WebCode -> http.authExchange(r.code, r.verifier, deviceId())
                SsoResult.Cancelled -> return LoginOutcome.Cancelled
                is SsoResult.Failed -> return LoginOutcome.Failed(r.message)
            }
        } catch (e: ApiStatusException) {
            // Unlike the link paths, a 401 here does not call expire, because no session exists
            // yet.
            LoginDiag.note("サーバー HTTP ${e.status}")
            return LoginOutcome.Failed(
                when (e.status) {
                    404, 503 -> "ログインはまだ準備中だよ"
                    429 -> "しばらく待ってから、もう一度ためしてね"
                    else -> "ログインできなかったよ（${e.status}）"
                }
            )
        } catch (e: Exception) {
            LoginDiag.note("サーバーへの通信 ${e::class.simpleName}")
            return LoginOutcome.Failed("通信できなかったよ")
        }
        // The session is stored before the merging sync, because sync reads it from accounts.
        accounts.set(Session(auth.token, auth.account))
        // ログインし直したので期限切れ表示を消す
        _expired.value = false
        // ログイン直後は合算で同期する
        val added = sync(merge = true)
        // synced is true only when the sync actually ran. A failed sync still reports Ok with 0.
        return LoginOutcome.Ok(added ?: 0, synced = added != null)
    }

    /**
     * The local session is cleared only after authLogout returns; if that call throws, the session
     * remains and the exception propagates to the caller.
     */
    suspend fun logout() {
        val session = accounts.current() ?: return
        http.authLogout(session.token)
        accounts.set(null)
    }

    /** アカウントを削除する。成功したら端末のセッションも消す。 */
    suspend fun delete(): Boolean {
        // Returns false without a request when nobody is signed in.
        val session = accounts.current() ?: return false
        return try {
            // The local session is cleared only after the server confirms deletion.
            http.deleteAccount(session.token)
            accounts.set(null)
            true
        } catch (e: ApiStatusException) {
            // 401/404 はもう消す対象が無いとみなしてローカルも畳む
            if (e.status == 401 || e.status == 404) {
                accounts.set(null)
                true
            } else false
        } catch (e: Exception) {
            // Network failures keep the session, so the user can retry the deletion.
            false // 通信失敗などはローカルを消さない
        }
    }

    /** サーバーから account を取り直す。 */
    suspend fun refreshAccount() {
        // Skipped in demo mode, like sync.
        if (Demo.on) return // デモ中はサーバーへ取りに行かない
        val session = accounts.current() ?: return
        try {
            // Fetches the account with the token captured before the call; the token check below
            // guards the write.
            val account = http.getAccount(session.token)
            // 途中でセッションが替わっていたら古いセッションへは書き戻さない
            accounts.current()?.takeIf { it.token == session.token }
                ?.let { accounts.set(it.copy(account = account)) }
        } catch (e: ApiStatusException) {
            // Only a 401 ends the session; other status errors leave the stored account unchanged.
            if (e.status == 401) expire()
        } catch (e: Exception) {
            // 通信失敗は次の機会に取り直す
        }
    }

    /** サーバーがセッションを無効と判定した時に、端末のセッションを捨てる。 */
    private fun expire() {
        // Clearing the session first makes later sync calls return null until the user signs in
        // again.
        accounts.set(null)
        _expired.value = true
    }

    /**
     * 前回の同期試行から [minMs] 以上経っていたら同期する。未ログインなら何もしない。
     */
    suspend fun syncIfStale(minMs: Long = 60_000) {
        // Demo mode and signed-out state return before the clock is checked, so lastTry stays
        // unchanged.
        if (Demo.on) return // デモ中は同期しない
        if (accounts.current() == null) return
        // Example: lastTry 1,000,000 and now 1,030,000 with minMs 60,000 is a skip; at 1,060,000
        // the sync runs.
        if (nowMillis() - lastTry < minMs) return
        sync()
    }

    /**
     * GET /sync → リモートをローカルへ反映 → ローカルが勝っているエントリ／prefs を PUT し、
     * その返りも反映する。
     * [merge] = ログイン直後（合算ルール）。
     * @return 合算で数えたエントリ数（同期しなかった・失敗した時は null）
     */
    suspend fun sync(merge: Boolean = false): Int? {
        // デモ中は同期そのものを行わない
        if (Demo.on) return null
        // The session is read inside the lock, so a sync queued behind another one uses whichever
        // session is current when it starts.
        return mutex.withLock {
            val session = accounts.current() ?: return@withLock null
            // Set before the network calls, so a failing server is retried no sooner than
            // syncIfStale allows.
            lastTry = nowMillis()
            var added = 0
            try {
                // The count comes only from the first apply. The PUT reply is applied with
                // merge=false, so it is not counted again and the merge-only rules do not run
                // twice.
                apply(http.getSync(session.token), merge).let { (n, patch) ->
                    added = n
                    // A null reply from putSync means there is nothing more to apply.
                    if (patch != null) http.putSync(session.token, patch)
                        ?.let { apply(it, merge = false) }
                }
            } catch (e: ApiStatusException) {
                if (e.status == 401) expire()
                // Failed syncs return null and leave syncedAt unchanged; any changes already
                // applied locally remain.
                return@withLock null
            } catch (e: Exception) {
                return@withLock null
            }
            // 同期中にセッションが替わっていたら古いセッションへは書き戻さない
            accounts.current()?.takeIf { it.token == session.token }
                ?.let { accounts.set(it.copy(syncedAt = nowMillis())) }
            // Only reached after a complete sync; syncedAt is updated only when the token is
            // unchanged.
            added
        }
    }

    /** リモートをローカルへ反映し、ローカルが勝っているぶんだけを送り返す内容として返す。 */
    private suspend fun apply(remote: JsonObject, merge: Boolean): Pair<Int, JsonObject?> {
        // Entries that are not objects, lack a key, or fail isAppOshiKey are dropped. An absent or
        // unrecognised level gives a null tier, which mergePrefs treats as a removal.
        val remoteOshi = (remote["oshi"] as? JsonArray).orEmpty()
            .filterIsInstance<JsonObject>()
            .mapNotNull { o ->
                val key = o["key"]?.str() ?: return@mapNotNull null
                if (!isAppOshiKey(key)) return@mapNotNull null // アプリの推し以外のキーは無視
                RemoteOshi(
                    key = key,
                    tier = o["level"]?.str()?.let(::tierOf),
                    color = colorOf(o["color"]),
                    at = o["updated_at"].stampMs(),
                    name = o["name"]?.str(),
                )
            }
            .associateBy { it.key }
        // Missing or non-object prefs give a stamp of 0, which later rules treat as no remote
        // prefs.
        val prefs = remote["prefs"] as? JsonObject
        val remotePrefsAt = prefs?.get("updated_at").stampMs()

        // 名前の無い talent 推しを新しく入れる時だけ、タレント名簿を一度取得する
        val needTalentNames = remoteOshi.values.any { r ->
            r.tier != null && r.name == null && r.key.startsWith("talent:") &&
                store.current.oshi.none { it.key == r.key }
        }
        // The roster is fetched inside sync's try block, so a failing fetch makes the whole sync
        // return null.
        if (needTalentNames && talentNames == null) {
            talentNames = client.vtTalents(http)
                .associate { talentKey(it.agency, it.slug) to it.name }
                .takeIf { it.isNotEmpty() }
        }

        // Assigned inside the edit lambda, because mergePrefs returns the count along with the new
        // Prefs.
        var added = 0
        val now = nowMillis()
        // Merges against the store's Prefs inside editRemote; the patch below is built from the
        // store as it is afterwards.
        store.editRemote { p ->
            val (patched, n) = mergePrefs(p, remoteOshi, merge, now, prefs, remotePrefsAt)
            added = n
            patched
        }

        // 反映後のローカルのうち、リモートより新しいぶんだけを送り返す（無ければ null）
        val p = store.current
        // Keys come from both items and stamps, because a locally removed oshi survives only as a
        // stamp and must be sent as a removal.
        val oshiPatch = buildJsonArray {
            (p.oshi.map { it.key } + p.oshiStamps.keys).distinct()
                .filter(::isAppOshiKey)
                .forEach { key ->
                    val ownAt = p.oshiStamps[key] ?: 0L
                    val r = remoteOshi[key]
                    // Only keys whose local stamp is newer than the remote one are sent. Example:
                    // ownAt 2000 with remote at 2000 is skipped; with remote at 1500 it is sent.
                    if (ownAt == 0L || (r != null && r.at >= ownAt)) return@forEach
                    val local = p.oshi.find { it.key == key }
                    // A stamp for a key that exists neither locally nor remotely is not sent.
                    if (local == null && r == null) return@forEach
                    add(buildJsonObject {
                        put("key", key)
                        // A null level tells the server that the oshi was removed.
                        if (local == null) put("level", JsonNull) else put("level", local.tier.wire)
                        // Only the low 32 bits are kept, read as unsigned: 0xFFEE5C97 is sent as
                        // 4293811351 and never as a negative number.
                        local?.let { put("color", it.color.toInt().toUInt().toLong()) } // 色は符号なし 32 ビットで送る
                        put("updated_at", ownAt)
                    })
                }
        }
        // Prefs are sent only when the local stamp is strictly newer; equal stamps are not sent.
        val prefsPatch = p.prefsStamp > remotePrefsAt
        // A null patch makes sync skip the PUT entirely.
        if (oshiPatch.isEmpty() && !prefsPatch) return added to null
        return added to buildJsonObject {
            put("oshi", oshiPatch)
            // prefsJson keeps any remote prefs keys this app does not model.
            if (prefsPatch) put("prefs", p.prefsJson(prefs))
        }
    }

    /**
     * リモートの推しと prefs を [p] へマージする。キーごとの updated_at で勝ち負けを決める。
     * [merge] の時はリモートにまだ無いローカルの推しを数えて返す。
     */
    private fun mergePrefs(
        p: Prefs,
        remote: Map<String, RemoteOshi>,
        merge: Boolean,
        now: Long,
        remotePrefs: JsonObject?,
        remotePrefsAt: Long,
    ): Pair<Prefs, Int> {
        // Rebinding the parameter lets the oshi and prefs steps each build on the previous copy.
        var p = p
        var added = 0
        // Snapshot of local items before any remote change; each decision compares against the
        // original local entry, not against items.
        val localByKey = p.oshi.associateBy { it.key }
        val stamps = p.oshiStamps.toMutableMap()
        val items = p.oshi.toMutableList()
        // Remote entries are processed oldest first, so newly added oshi are appended in timestamp
        // order.
        remote.values.sortedBy { it.at }.forEach { r ->
            // 合算時、ローカルにある推しをリモートが外していたらローカルを残し、スタンプを進めて送り返す
            if (merge && r.key in localByKey && r.tier == null) {
                // During a merge, a remote removal never deletes a local oshi. The stamp moves
                // past the remote one, so the oshi is sent back. Example: now 5000, remote at 7000
                // gives a stamp of 7001.
                stamps[r.key] = maxOf(now, r.at + 1)
                return@forEach
            }
            val local = localByKey[r.key]
            val localAt = stamps[r.key] ?: 0L
            // レベルと色がすでに一致していればスタンプだけ合わせる
            if (r.tier == local?.tier &&
                (r.tier == null || r.color == null || (local != null && r.color == local.color))
            ) {
                if (local == null && r.tier != null) return@forEach
                // When the content already matches, the remote stamp is adopted even if it is
                // older, so this key is not sent back.
                stamps[r.key] = r.at
                return@forEach
            }
            // A local stamp newer than the remote one wins, and the local entry is left for the
            // patch.
            if (r.at < localAt) return@forEach
            if (r.tier == null) {
                items.removeAll { it.key == r.key }
            } else if (local != null) {
                // An existing entry keeps its local name; a missing remote colour keeps the local
                // colour.
                val i = items.indexOfFirst { it.key == r.key }
                items[i] = local.copy(color = r.color ?: local.color, tier = r.tier)
            } else {
                // A new entry's name comes from nameOf when the server gives none, and its colour
                // from defaultColorOf.
                items.add(Oshi(r.key, r.name ?: nameOf(r.key), r.color ?: defaultColorOf(r.key), r.tier))
            }
            stamps[r.key] = r.at
        }
        // 合算時: リモートにまだ無いローカルの推しを数え、スタンプが無ければ今を付ける
        if (merge) {
            // Counts local oshi the server does not have yet. Giving them a stamp of now when they
            // have none ensures they are included in the patch.
            items.filter { it.key !in remote && isAppOshiKey(it.key) }.forEach {
                added += 1
                if ((stamps[it.key] ?: 0L) == 0L) stamps[it.key] = now
            }
        }
        // ローカルに無く 180 日より古いスタンプを捨てる（リモートの方が古い時は残す）
        val keys = items.map { it.key }.toSet()
        // Drops stamps for keys no longer held locally once they are older than 180 days
        // (15,552,000,000 ms). A stamp is kept when the remote copy is older, so the removal can
        // still be sent.
        stamps.entries.removeAll { (key, at) ->
            key !in keys && now - at > 15_552_000_000L && remote[key]?.let { it.at >= at } != false
        }
        // Replaces oshi and stamps together, so each surviving stamp refers to the same merged
        // state.
        p = p.copy(oshi = items, oshiStamps = stamps)
        // prefs も updated_at で勝ち負けを決める
        if (remotePrefs != null && remotePrefsAt > 0 &&
            (merge || remotePrefsAt >= p.prefsStamp ||
                p.withRemotePrefs(remotePrefs).syncedPrefs() == p.syncedPrefs())
        ) {
            // Remote prefs are taken on a merge, when they are not older, or when applying them
            // would leave syncedPrefs unchanged. The last case adopts the remote stamp without a
            // pointless push.
            p = p.withRemotePrefs(remotePrefs).copy(prefsStamp = remotePrefsAt)
        } else if (merge && p.prefsStamp == 0L) {
            // On a first merge, prefs without a stamp get the current time, so they win and are
            // sent.
            p = p.copy(prefsStamp = now) // スタンプの無いローカル prefs を今の時刻で送り返す
        }
        return p to added
    }

    /**
     * A null tier means removed, a null colour means none was given, and an at of 0 means the
     * timestamp was missing or unparsable.
     */
    private data class RemoteOshi(
        val key: String, val tier: Tier?, val color: Long?, val at: Long, val name: String?,
    )

    /**
     * Lookup order: choices, then the cached talent roster, then the asmr name, then the text
     * after the last '/' and then after ':'. For example, "game:abc" becomes "abc" and an uncached
     * "talent:x/y" becomes "y".
     */
    private fun nameOf(key: String): String {
        OSHI_CHOICES.find { it.key == key }?.name?.let { return it }
        return talentNames?.get(key)
            ?: asmrOf(key)?.second
            ?: key.substringAfterLast('/').substringAfter(':')
    }
}

// 推しキーの形式: agency:/kind:/game:<id>、talent:<所属>/<人名>、asmr:<サークル>/<人名>
private val OSHI_KEY = Regex("^(agency|kind|game):[A-Za-z0-9_.-]+$|^talent:[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$")
/**
 * Names that are placeholders rather than people; isAppOshiKey rejects asmr keys whose person part
 * is one of these.
 */
private val NOT_PEOPLE = setOf("なし", "不明", "-", "―", "その他")

/** ログインプロバイダの表示用ラベル。 */
fun providerLabel(p: String): String = when (p) {
    "google" -> "Google"
    "line" -> "LINE"
    "apple" -> "Apple"
    else -> p
}

/**
 * Regex keys are accepted directly; "talent:a/b" matches, but "talent:a" does not. Any other key
 * must parse as asmr and pass the person-name checks.
 */
fun isAppOshiKey(key: String): Boolean {
    if (OSHI_KEY.matches(key)) return true
    val p = asmrOf(key) ?: return false
    val h = p.second
    // The name must be 1 to 60 characters and already equal its cleanPersonName form.
    if (!(h.length in 1..60 && h == cleanPersonName(h))) return false // 長すぎ・要 cleanup は人ではない
    // 制御文字・区切り文字・置換文字を含む名前は弾く
    return h.none { it.code < 0x20 || it.code in 0x7F..0x9F || it == ',' || it == '|' || it == '\uFFFD' } &&
        h !in NOT_PEOPLE
}

/** 同期で送る Tier の文字列表現 */
val Tier.wire: String get() = when (this) {
    // These strings are the level values read by tierOf and sent in patches, so changing one
    // breaks round-trips with stored data.
    Tier.Kininaru -> "kininaru"
    Tier.Yuru -> "yuru"
    Tier.Oshi -> "oshi"
    Tier.Saioshi -> "saioshi"
}

/**
 * Null or unknown strings give null, which sync code treats as no tier.
 */
internal fun tierOf(s: String?): Tier? = Tier.entries.firstOrNull { it.wire == s }

// 推しキーの既定色（候補 → asmr サークル → talent の所属法人 → 既定）
internal fun defaultColorOf(key: String): Long {
    // Lookup order: an exact choice, then the asmr circle colour, then the colour of the talent's
    // agency choice, then a fixed pink.
    OSHI_CHOICES.firstOrNull { it.key == key }?.let { return it.color }
    val p = asmrOf(key)
    if (p != null) return asmrDefaultColor(p.first)
    val tp = talentOf(key)
    // Only applies when an "agency:<name>" choice exists for the talent's agency; otherwise the
    // fixed default is used.
    if (tp != null) OSHI_CHOICES.firstOrNull { it.key == "agency:${tp.first}" }?.let { return it.color }
    return 0xFFEE5C97L
}

/** 色（0xAARRGGBB）。24 ビット値と #RRGGBB は不透明にする */
internal fun colorOf(e: JsonElement?): Long? {
    // Numbers from 0 to 0xFFFFFFFF are used directly, and 24-bit values get full alpha: 0x3366CC
    // becomes 0xFF3366CC. Otherwise only a six-digit hex string, with or without '#', is accepted.
    val p = e as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    val n = p.longOrNull?.takeIf { it in 0..0xFFFFFFFFL }
    if (n != null) return if (n <= 0xFFFFFFL) (n or 0xFF000000L) else n
    return p.content.removePrefix("#").takeIf { it.length == 6 }?.toLongOrNull(16)
        ?.let { (it or 0xFF000000L) }
}

/**
 * JsonNull and non-primitives give null; numbers and booleans give their text.
 */
internal fun JsonElement.str(): String? {
    val p = this as? JsonPrimitive ?: return null
    return if (p is JsonNull) null else p.contentOrNull
}

/** 同期時刻：epoch ms または ISO datetime 文字列。不明は 0 */
internal fun JsonElement?.stampMs(): Long {
    // Integers are taken as epoch ms; other values are parsed as ISO instants. Anything else,
    // including fractional numbers, gives 0, which never wins a stamp comparison.
    val p = this as? JsonPrimitive ?: return 0L
    if (p is JsonNull) return 0L
    p.longOrNull?.let { return it }
    return runCatching { Instant.parse(p.content).toEpochMilliseconds() }.getOrDefault(0L)
}

private fun JsonObject.remoteBool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

/**
 * Values outside 0 to 4095, or non-integers, give null, so the current value is kept.
 */
private fun JsonObject.remoteInt(k: String): Int? =
    (this[k] as? JsonPrimitive)?.intOrNull?.takeIf { it in 0..4095 }

// サーバの prefs を Prefs に取り込む（不正値は項目ごとに現在値のまま）
internal fun Prefs.withRemotePrefs(j: JsonObject): Prefs {
    // Only two-digit codes 01 to 47 are kept, sorted. A non-array keeps the current regions, but
    // an array with no valid codes empties them.
    val regions = (j["regions"] as? JsonArray)?.mapNotNull { it.str() }
        ?.filter { it.matches(Regex("^\\d{2}$")) && it.toInt() in 1..47 }?.sorted() ?: this.regions
    // Missing or invalid values keep their current setting; yuru becomes false for any string
    // other than "daily".
    return copy(
        regions = regions,
        includeOnline = j.remoteBool("online") ?: includeOnline,
        expedition = j.remoteBool("expedition") ?: expedition,
        pushNearOnly = j.remoteBool("nearOnly") ?: pushNearOnly,
        slotsWeekday = j.remoteInt("slotsWeekday") ?: slotsWeekday,
        slotsHoliday = j.remoteInt("slotsHoliday") ?: slotsHoliday,
        rush = j["rush"]?.str()?.let { PREF_RUSH[it] } ?: rush,
        yuruDaily = j["yuru"]?.str()?.let { it == "daily" } ?: yuruDaily,
        pushShorts = j.remoteBool("shorts") ?: pushShorts,
    )
}

/**
 * Wire names for Rush; prefsJson writes the same three strings.
 */
private val PREF_RUSH = mapOf("none" to Rush.None, "saioshi" to Rush.Saioshi, "oshi" to Rush.Oshi)

// Prefs → push 用 JSON。base の他のキーは保持し、updated_at は付け直す
internal fun Prefs.prefsJson(base: JsonObject?): JsonObject = buildJsonObject {
    // Unknown remote keys are copied through; the known keys written below overwrite copied
    // values.
    if (base != null) for ((k, v) in base) if (k != "updated_at") put(k, v)
    // "online" is left out of regions; it is sent as its own boolean.
    put("regions", buildJsonArray { regions.filter { it != "online" }.sorted().forEach { add(JsonPrimitive(it)) } })
    put("online", includeOnline)
    put("expedition", expedition)
    put("nearOnly", pushNearOnly)
    put("slotsWeekday", slotsWeekday)
    put("slotsHoliday", slotsHoliday)
    put("rush", when (rush) { Rush.None -> "none"; Rush.Saioshi -> "saioshi"; Rush.Oshi -> "oshi" })
    put("yuru", if (yuruDaily) "daily" else "weekly")
    put("shorts", pushShorts)
    // The stamp written is the local prefsStamp, which apply compares against the remote
    // updated_at.
    put("updated_at", prefsStamp)
}
