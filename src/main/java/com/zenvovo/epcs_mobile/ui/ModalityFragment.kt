/*
 * Shows one text-entry authentication step for the modality chosen through AuthPresenter and sends
 * what the user types back to it. selectCurrentModality stores the type and, once the view exists,
 * refreshUI rebuilds the icon, labels, input type, listeners and other-methods button; onStart
 * repeats this whenever the view is shown again. Continue or the keyboard action wraps the text in
 * a Modality, clears the field, disables the controls and calls presenter.auth. A failure rebuilds
 * the UI with a fade and shows the error, while the other callback only hides the progress dialog.
 */
package com.zenvovo.epcs_mobile.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.transition.Fade
import androidx.transition.TransitionManager
import com.zenvovo.applexJsEngine.ApplexError
import com.zenvovo.applexJsEngine.Modality
import com.zenvovo.epcs_mobile.R
import com.zenvovo.epcs_mobile.databinding.FragmentModalityBinding

internal class ModalityFragment(private val presenter: AuthPresenter) : Fragment() {

    private var _binding: FragmentModalityBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private lateinit var activity: EpcsActivity

    /**
     * Holds only types whose isText() is true, because selectCurrentModality ignores the rest;
     * while null, onStart skips refreshUI.
     */
    internal var currentModality: Modality.Type? = null

    /**
     * Remembered so each refresh can remove the previous watcher first; otherwise every refresh
     * would stack another listener on the same field.
     */
    private var textWatcher: TextWatcher? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Throws ClassCastException if the hosting activity is not an EpcsActivity.
        activity = requireActivity() as EpcsActivity
        _binding = FragmentModalityBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        if (currentModality != null) {
            refreshUI(false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun refreshUI(animate: Boolean) {
        val modality = currentModality ?: throw IllegalArgumentException("Modality is not set")

        if (animate) {
            val fade = Fade().apply {
                duration = 200
            }
            // Fades the view changes made below over 200 ms.
            TransitionManager.beginDelayedTransition(binding.root as ViewGroup, fade)
        }

        // Re-enables the controls that authPressed disabled and hides its dialog, so a refresh
        // after a failed attempt leaves the form editable and free of errors.
        setDisabled(false)
        activity.hideInProgressDialog()
        setError(null)

        binding.apply {
            val uiInfo = EpcsActivity.UI_INFO.from(modality)
            authIcon.setImageResource(uiInfo.icon)
            if (modality.isText()) {
                authTitle.text = requireContext().getString(uiInfo.title)
                authField.hint = requireContext().getString(uiInfo.hint)
            }
            authEditText.inputType = uiInfo.inputType
            authEditText.setText("")

            authSubtitle.text = presenter.email
            // The field was just cleared, so continue starts disabled until the user types.
            continueBtn.isEnabled = !authEditText.text.isNullOrBlank()

            setKeyboardVisible(true)
            authCancel.setOnClickListener { presenter.cancel() }
            updateSwitchAuthBtnToChoseMethod()

            textWatcher?.let { authEditText.removeTextChangedListener(it) }
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(
                    text: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    text: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    continueBtn.isEnabled = !s.isNullOrBlank()
                }
            }
            authEditText.addTextChangedListener(watcher)
            textWatcher = watcher
            // Any editor action submits, and returning true consumes the event.
            authEditText.setOnEditorActionListener { _, _, _ ->
                authPressed()
                true
            }
            continueBtn.setOnClickListener { authPressed() }
        }
    }

    private fun setError(message: String?) {
        binding.apply {
            authField.error = message
            // A null message clears the error and also collapses the space reserved for it.
            authField.isErrorEnabled = message != null
        }
    }

    private fun authPressed() {
        binding.apply {
            val text = authEditText.text

            // An empty field does nothing, so no dialog is shown and no request is made.
            if (!text.isNullOrEmpty()) {
                activity.showInProgressDialog(currentModality!!)

                // The text is captured into the Modality before the next line clears the field.
                val modality = Modality(currentModality!!, text.toString())
                authEditText.setText(null)
                setError(null)
                // Blocks a second submit while the request runs; only refreshUI turns the controls
                // back on.
                setDisabled(true)

                // The first callback receives an ApplexError and resets the form; the second only
                // hides the dialog and leaves the controls disabled.
                presenter.auth(
                    modality,
                    {
                        resetWithError(it)
                    },
                    {
                        activity.hideInProgressDialog()
                    }
                )
            }
        }
    }

    private fun setDisabled(disabled: Boolean) {
        binding.apply {
            authField.isEnabled = !disabled
            authEditText.isEnabled = !disabled
            continueBtn.isEnabled = !disabled
            choseAuthMethod.isEnabled = !disabled
            authCancel.isEnabled = !disabled
        }
    }

    private fun resetWithError(error: ApplexError) {
        // Refresh must come first because refreshUI clears the error; in the reverse order, the
        // message would be erased.
        refreshUI(true)
        // IncorrectCredentials joins two localized strings as "<first>. <second>."; any other
        // error shows its own message.
        val text = when (error) {
            is ApplexError.IncorrectCredentials ->
                "${activity.getString(R.string.auth_error_incorrect_credentials)}. " +
                        "${activity.getString(R.string.auth_error_try_again)}."
            else ->
                error.message
        }
        setError(text)
    }

    /**
     * Sets the text modality to show and refreshes the UI if the view exists
     */
    internal fun selectCurrentModality(modality: Modality.Type, animate: Boolean = false) {
        // A non-text type changes neither the state nor the screen.
        if (modality.isText()) {
            currentModality = modality
            // Without a view, the stored type is applied later by onStart.
            if (_binding != null) {
                refreshUI(animate)
            }
        }
    }

    /**
     * This method updates the button text and functionality using the title provided in AuthPresenter
     * or hides it if it's null.
     */
    private fun updateSwitchAuthBtnToChoseMethod() {
        currentModality ?: throw IllegalArgumentException("Modality is not set")

        val titleForOtherModalitiesButton = presenter.titleForOtherModalitiesButton

        if (titleForOtherModalitiesButton == null) {
            binding.choseAuthMethod.visibility = View.GONE
        } else {
            binding.choseAuthMethod.visibility = View.VISIBLE
            binding.choseAuthMethod.text = titleForOtherModalitiesButton

            binding.choseAuthMethod.setOnClickListener {
                // The keyboard is hidden before the presenter switches to another method.
                setKeyboardVisible(false)
                presenter.selectOtherModality()
            }
        }
    }

    /**
     * Shows and hides the keyboard
     */
    private fun setKeyboardVisible(visible: Boolean) {
        // The !! throws if no insets controller is returned.
        val insetsController = WindowCompat.getInsetsController(requireActivity().window, binding.authEditText)!!
        if (visible) {
            // Focus is requested first so the keyboard opens for this field.
            binding.authEditText.requestFocus()
            insetsController.show(WindowInsetsCompat.Type.ime())
        } else {
            insetsController.hide(WindowInsetsCompat.Type.ime())
        }
    }
}
