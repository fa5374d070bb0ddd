/*
 * Swaps authentication and consent screens into the activity's content container through the
 * support fragment manager. It caches one text-modality fragment, one liveness fragment and one
 * ICP face fragment. prepareFragment builds or reuses the right one, asking for facial permissions
 * first when needed, then hands it to a callback that commits the transaction. New modalities and
 * consent screens are pushed as tagged back-stack entries with slide animations, while
 * showFragment replaces in place with a fade. The system back button is swallowed for the whole
 * activity.
 */
package com.zenvovo.epcs_mobile.ui

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import com.zenvovo.applexJsEngine.Modality
import com.zenvovo.epcs_mobile.R
import com.zenvovo.facial_biometric.ui.LivenessFragment
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow

internal class EpcsFragmentsNavigator(private val activity: EpcsActivity) {
    /**
     * Reused by showFragment across Pwd and Pin, and reset to null by showNewModality, returnBack
     * and cleanup so the next request builds a new instance.
     */
    private var modalityFragment: ModalityFragment? = null
    private var faceFragment: LivenessFragment? = null
    private var icpFaceFragment: IcpFaceModalityFragment? = null


    enum class EpcsFragmentType{
        Pwd,
        Pin,
        AwareFace,
        IcpFace;

        /**
         * Pwd and Pin share the single ModalityFragment and differ only in the selected
         * Modality.Type.
         */
        fun isText() = this== Pwd || this== Pin
    }

    init {
        // The callback is enabled and its handler is empty, so back presses are consumed and
        // neither the activity nor the fragment back stack reacts; it is tied to the activity's
        // lifecycle.
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // must not react to pressing back
            }
        })
    }

    fun cleanup() {
        // The liveness fragment gets its own cleanup before the reference is dropped.
        faceFragment?.cleanup()
        faceFragment = null
        modalityFragment = null
        icpFaceFragment = null
    }

    fun showNewModality(fragmentType: EpcsFragmentType, tag: String?, completion: ((Boolean)->Unit)? = null) {
        // Clearing the caches first makes every call build a fresh fragment, so AwareFace asks for
        // permissions again and creates a new LivenessFragment.
        modalityFragment = null
        faceFragment = null
        icpFaceFragment = null
        prepareFragment(fragmentType) { fragment ->
            if (fragment == null) {
                completion?.invoke(false)
                return@prepareFragment
            }

            activity.supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                addToBackStack(tag)
                replace(activity.binding.contentContainer.id, fragment)
                // The commit is scheduled rather than executed, so completion(true) below fires
                // before the new fragment is actually shown.
                commitAllowingStateLoss()
            }
            completion?.invoke(true)
        }


    }

    fun showFragment(fragmentType: EpcsFragmentType, completion: ((Boolean) -> Unit)? = null){
        // Unlike showNewModality, the cached fragments are kept, so switching between Pwd and Pin
        // reuses the same ModalityFragment.
        prepareFragment(fragmentType) { fragment ->
            if (fragment == null) {
                completion?.invoke(false)
                return@prepareFragment
            }

            activity.supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                replace(activity.binding.contentContainer.id, fragment)
                completion?.let {
                    // Here the completion waits until the transaction has really been applied.
                    runOnCommit { it(true) }
                }
                commit()
            }
        }
    }

    fun returnBack(pushOutTag: String? = null) {
        modalityFragment = null
        faceFragment = null
        icpFaceFragment = null
        // With a tag, that entry and every entry above it are popped synchronously.
        activity.supportFragmentManager.popBackStackImmediate(pushOutTag, POP_BACK_STACK_INCLUSIVE)

    }

    private fun prepareFragment(fragmentType: EpcsFragmentType, completion: (Fragment?) -> Unit)
    {
        if (fragmentType.isText()) {
            // An existing fragment is only switched to the requested modality type, not recreated.
            modalityFragment = modalityFragment ?: ModalityFragment(activity.authPresenter)
            val type = if (fragmentType == EpcsFragmentType.Pwd) Modality.Type.PASSWORD else Modality.Type.PIN
            modalityFragment!!.selectCurrentModality(type)

            completion(modalityFragment)
        } else if (fragmentType == EpcsFragmentType.AwareFace) {
            if (faceFragment == null)
                // Permissions are asked asynchronously; on success the fragment is stored and
                // prepareFragment recurses, now taking the else branch to set it up. On refusal
                // faceFragment stays null.
                createFacialBioFragment {
                    if (it == null) {
                        completion(null)
                        return@createFacialBioFragment
                    }

                    faceFragment = it

                    prepareFragment(fragmentType, completion)
                }
            else
            {
                Log.i(Workflow.epcs, "Preparing Face Modality Fragment")
                // Must run after faceFragment is set, since setupFaceFragment dereferences it with
                // !!.
                setupFaceFragment()
                completion(faceFragment!!)
            }
        } else if (fragmentType == EpcsFragmentType.IcpFace) {
            if (icpFaceFragment == null){
                icpFaceFragment = IcpFaceModalityFragment()
            }
            Log.i(Workflow.epcs, "Preparing ICP Face Modality Fragment")
            completion(icpFaceFragment!!)
        } else {
            completion(null)
        }
    }

    private fun createFacialBioFragment(completion: (LivenessFragment?)->Unit) {
        // The first callback builds the fragment from the activity's cloud and main-loop handler;
        // the second reports null.
        LivenessFragment.askFacialBioPermissions(activity, {
            val frag = LivenessFragment(activity, activity.currentCloud, activity.mainLoopHandler)
            completion(frag)
        }, {
            completion(null)
        })
    }

    private fun setupFaceFragment() {
        faceFragment!!.apply {
            showProgressIndicator = false
            delegate = this@EpcsFragmentsNavigator.activity
            setupCancelButton(this@EpcsFragmentsNavigator.activity.resources.getString(R.string.auth_cancel_btn_text)) {
                this@EpcsFragmentsNavigator.activity.authPresenter.cancel()
            }

            // The others button is added only when the presenter supplies a title.
            this@EpcsFragmentsNavigator.activity.authPresenter.titleForOtherModalitiesButton?.let { title ->
                setupOthersButton(title) {
                    this@EpcsFragmentsNavigator.activity.authPresenter.selectOtherModality()
                }
            }
        }
    }

    /**
     * Requires a liveness fragment prepared earlier. It is re-added without a back-stack entry,
     * and its buttons and delegate are wired again after the commit.
     */
    fun restartFaceFragment() {
        Log.i(Workflow.epcs, "Restarting Face Modality Fragment")
        activity.supportFragmentManager.beginTransaction()
            .replace(activity.binding.contentContainer.id, faceFragment!!)
            .runOnCommit {
                setupFaceFragment()
            }
            .commitAllowingStateLoss()
    }

    fun showConsent(onGranted: ()->Unit) {
        Log.i(Workflow.consent, "About to show Consent State screen")

        val frag = ConsentStateFragment {
            // Popping its own entry before onGranted means the next screen is pushed onto the
            // stack as it was before consent.
            activity.supportFragmentManager.popBackStackImmediate("ConsentStateFragment", POP_BACK_STACK_INCLUSIVE)
            onGranted()
        }
        activity.supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            addToBackStack("ConsentStateFragment")
            replace(activity.binding.contentContainer.id, frag)
            commitAllowingStateLoss()
        }
    }

    fun backToConsentStates() {
        // Flag 0 pops only the entries above ConsentStateFragment and keeps it, returning to that
        // screen.
        activity.supportFragmentManager.popBackStack("ConsentStateFragment", 0)
    }

    fun showConsentAgreement(onGranted: ()->Unit) {
        Log.i(Workflow.consent, "About to show Consent Agreement screen")
        val frag = ConsentAgreementFragment(onGranted)
        activity.supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            addToBackStack("ConsentAgreementFragment")
            replace(activity.binding.contentContainer.id, frag)
            commitAllowingStateLoss()
        }
    }
}
