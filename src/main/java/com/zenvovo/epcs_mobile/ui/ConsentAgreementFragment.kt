/*
 * Shows a consent document for the user's new residence state in a web view and records whether
 * the user grants or declines it. State name, email and document URL all come from the host
 * EpcsActivity's authPresenter, and the choice goes back through proceedConsentWithAgreementInfo.
 * The UI is wired in onStart, after onCreateView has created the binding. Declining needs
 * confirmation in a dialog, and both back controls return to the consent states screen.
 */
package com.zenvovo.epcs_mobile.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.zenvovo.applexJsEngine.data.ConsentData
import com.zenvovo.epcs_mobile.R
import com.zenvovo.epcs_mobile.databinding.DeclineDialogBinding
import com.zenvovo.epcs_mobile.databinding.FragmentConsentAgreementBinding
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow

class ConsentAgreementFragment(private val onGranted: () -> Unit) : Fragment() {
    companion object {
        const val TAG = "ConsentAgreementFragment"
    }

    /**
     * Operations queued here run once the binding exists in onCreateView.
     */
    private val pendingSetupOperations = mutableListOf<() -> Unit>()
    private var _binding: FragmentConsentAgreementBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView has cleared the backing field.
     */
    private val binding get() = _binding!!
    internal lateinit var activity: EpcsActivity

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentConsentAgreementBinding.inflate(inflater, container, false)
        pendingSetupOperations.forEach { operation -> operation.invoke() }
        // Clearing keeps a later view recreation from running the same operations twice.
        pendingSetupOperations.clear()

        return binding.root
    }

    override fun onStart() {
        super.onStart()

        // Must be set before consentAgreementRefreshUI, which reads activity throughout; the cast
        // fails if the host is not an EpcsActivity.
        activity = requireActivity() as EpcsActivity
        consentAgreementRefreshUI()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    class CustomWebViewClient : WebViewClient() {
        override fun onReceivedError(
            view  : WebView?,
            request: WebResourceRequest?,
            error  : WebResourceError?,
        ) {
            // Failed subresources such as images are ignored; only a failed main document replaces
            // the page.
            if (request?.isForMainFrame != true) return
            Log.i(Workflow.consent, "Unable to load consent agreement, showing blank page")
            view?.loadData("", "text/html", "utf-8")
        }
    }

    private fun consentAgreementRefreshUI() {
        // Element 1 of newResidenceState is cast to String and used as the state code whose
        // display name becomes the title.
        binding.consentAgreementTitleState.text = activity.authPresenter.getStateNameWithoutCode(activity.authPresenter.newResidenceState[1] as String)
        binding.consentAgreementSubtitle.text = activity.authPresenter.email

        binding.consentAgreementWebView.apply {
            settings.javaScriptEnabled = false
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webViewClient = CustomWebViewClient()
            // consentData must already be set when the fragment starts, or the non-null assertion
            // throws.
            loadUrl(activity.authPresenter.consentData!!.documentUrl)
        }

        binding.consentAgreementContinueBtn.setOnClickListener {
            Log.i(Workflow.consent, "User tapped on consent agreement agree button")
            // Only the grant path passes onGranted, so the caller's callback is reached just on
            // agreement.
            activity.authPresenter.proceedConsentWithAgreementInfo(ConsentData.GrantType.Granted, onGranted)
        }

        binding.consentAgreementDeclineBtn.setOnClickListener {
            Log.i(Workflow.consent, "User tapped on decline button")

            createConsentDeclineDialog {
                // Runs only if the user confirms the decline in the dialog; "go back" leaves
                // consent unanswered.
                activity.authPresenter.proceedConsentWithAgreementInfo(ConsentData.GrantType.NotGranted)
            }.show()
        }

        binding.consentAgreementIconBack.setOnClickListener {
            Log.i(Workflow.consent, "User tapped on back button")
            activity.fragments.backToConsentStates()
        }

        binding.consentAgreementBack.setOnClickListener {
            Log.i(Workflow.consent, "User tapped on back button")
            activity.fragments.backToConsentStates()
        }
    }

    private fun createConsentDeclineDialog(completion: () -> Unit): Dialog {
        val dialog = Dialog(activity)
        // Back presses and outside taps cannot close the dialog, so only its two buttons dismiss
        // it.
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogBinding = DeclineDialogBinding.inflate(dialog.layoutInflater)
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawableResource(R.drawable.rounded_dialog_bgr)

        dialogBinding.actionButtonDecline.apply {
            text = resources.getString(R.string.consent_dialog_decline_button_decline)
            setOnClickListener {
                // The decline is reported before the dialog is dismissed.
                completion()
                dialog.dismiss()
            }
        }

        dialogBinding.actionButtonGoBack.apply {
            text = resources.getString(R.string.consent_dialog_decline_button_go_back)
            setOnClickListener { dialog.dismiss() }
        }

        return dialog
    }

}
