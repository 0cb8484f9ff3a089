// Stand-in for: Google's Credential Manager provider on the device (Play services), which hands the
// app a Google ID token. androidx.credentials (1.3.0) loads a provider class named in a service's
// meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY" when the framework credential service is
// absent; register() sets up both in Robolectric, so AndroidSso.google() gets this provider's answer.
package pro.s3810.stubs

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    // 端末の Google アカウントの ID トークンを返す（アカウントが無ければ NoCredential）
    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val token = idToken
        executor.execute {
            if (token == null) callback.onError(NoCredentialException("no Google account on this device"))
            else callback.onResult(GetCredentialResponse(
                GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build()))
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** 渡す ID トークン（null ならこの端末に Google アカウントが無い）。 */
        @Volatile var idToken: String? = null
        @Volatile var email: String = "user@example.com"

        /** テストの初めに呼ぶ：このクラスを Credential Manager の提供元として登録する。 */
        fun register(app: Application, idToken: String?, email: String = "user@example.com") {
            this.idToken = idToken
            this.email = email
            // 端末の Credential Manager サービスが無いことにして、アプリの manifest の提供元へ回す
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = app.packageName
                name = GoogleCredentialProvider::class.java.name
                applicationInfo = app.applicationInfo
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleCredentialProvider::class.java.name)
                }
            })
        }
    }
}
