/*
 * Runs a PKCE sign-in in the WebView. In onStart, when the auth presenter has ICP face data, it
 * builds the authorize URL with a fresh code verifier and loads it. The WebView client catches the
 * redirect to the app's own URI, exchanges its code and that verifier through
 * IcpController.requestOidcToken, and hands the returned token to the presenter's auth. A missing
 * code or a failed exchange goes to the presenter's handleError. Each onStart begins a new
 * sign-in.
 */
package com.zenvovo.epcs_mobile.ui

import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.zenvovo.applexJsEngine.ApplexError
import com.zenvovo.applexJsEngine.Modality
import com.zenvovo.applexJsEngine.data.IcpFaceData
import com.zenvovo.cloud.api.IIcpApi
import com.zenvovo.cloud.controller.IcpController
import com.zenvovo.cloud.error.CloudError
import com.zenvovo.cloud.model.CloudCallback
import com.zenvovo.epcs_mobile.databinding.FragmentIcpFaceModalityBinding
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow
import retrofit2.Retrofit
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The face modality when the ICP identity provider checks the face: its sign-in page runs in the
 * WebView (OIDC authorization code with PKCE, for the tenant of the session's ICP face data);
 * the code it redirects with is exchanged for an id token, which authenticates as the IdToken
 * modality.
 */
internal class IcpFaceModalityFragment : Fragment() {

    private lateinit var binding: FragmentIcpFaceModalityBinding

    /**
     * The host activity must be an EpcsActivity, and requireActivity throws when the fragment is
     * not attached.
     */
    private val epcsActivity get() = requireActivity() as EpcsActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentIcpFaceModalityBinding.inflate(inflater, container, false)
        binding.cancelButton.setOnClickListener { epcsActivity.authPresenter.cancel() }
        binding.changeModalityButton.setOnClickListener { epcsActivity.authPresenter.selectOtherModality() }
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Without ICP face data nothing is loaded, and the WebView stays empty.
        val icpFaceData = epcsActivity.authPresenter.icpFaceData ?: return
        startSignIn(icpFaceData)
    }

    private fun startSignIn(icpFaceData: IcpFaceData) {
        val baseUri = Uri.parse("https://${icpFaceData.icpTenantId}.${icpFaceData.icpDomainSuffix}")
        // Retrofit needs a base URL that ends in "/", so a slash is appended to baseUri.
        val controller = IcpController(baseUri, Retrofit.Builder().baseUrl("$baseUri/").build().create(IIcpApi::class.java))
        val clientId = requireContext().packageName
        // The package name serves as both the client id and the redirect's scheme, so package
        // "a.b" gives "a.b:/icp-face", and the client below can recognize the redirect.
        val redirectUri = "$clientId:/icp-face"
        // Encoding 32 random bytes as Base64 URL-safe without padding gives a 43-character
        // verifier.
        val codeVerifier = ByteArray(32).also { SecureRandom().nextBytes(it) }.let { encode(it) }
        // S256 challenge: the SHA-256 of the verifier's characters, encoded the same way (32
        // bytes, again 43 characters), which the server checks against the verifier sent with the
        // code.
        val codeChallenge = encode(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()))

        val authorizeUri = controller.oidcEndpoint.buildUpon()
            .appendPath("authorize")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "openid")
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("code_challenge", codeChallenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .apply { icpFaceData.idTokenHint?.let { appendQueryParameter("id_token_hint", it) } }
            .build()

        binding.icpFaceWebview.settings.javaScriptEnabled = true
        binding.icpFaceWebview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Any other URL, including the sign-in pages themselves, loads in the WebView as
                // usual.
                if (!request.url.toString().startsWith(redirectUri)) {
                    return false
                }
                val code = request.url.getQueryParameter("code")
                if (code == null) {
                    onFailure(request.url.getQueryParameter("error") ?: "No authorization code")
                } else {
                    // The code goes with the same client id, verifier and redirect URI as in the
                    // authorize URL; both callbacks move to the UI thread before touching the
                    // presenter.
                    controller.requestOidcToken(clientId, code, codeVerifier, redirectUri, object : CloudCallback<String> {
                        override fun onSuccess(result: String) {
                            epcsActivity.runOnUiThread { authenticate(result) }
                        }

                        override fun onError(error: CloudError) {
                            epcsActivity.runOnUiThread { onFailure(error.toString()) }
                        }
                    })
                }
                // Returning true keeps the WebView from loading the redirect URI itself, on
                // success and on error alike.
                return true
            }
        }
        Log.i(Workflow.epcs, "Opening ICP face sign-in at ${controller.oidcEndpoint}")
        binding.icpFaceWebview.loadUrl(authorizeUri.toString())
    }

    private fun authenticate(idToken: String) {
        // The id token is passed as Modality.pin; an auth error without a message is reported with
        // an empty text.
        epcsActivity.authPresenter.auth(Modality.pin(idToken), { error -> onFailure(error.message ?: "") })
    }

    private fun onFailure(message: String) {
        Log.e(Workflow.epcs, "ICP face sign-in failed: $message")
        epcsActivity.authPresenter.handleError(ApplexError.IcpFaceProcessingError(message), {})
    }

    /**
     * URL_SAFE uses "-" and "_" in place of "+" and "/", NO_PADDING drops "=", and NO_WRAP leaves
     * out line breaks, so the text fits in a query parameter.
     */
    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
