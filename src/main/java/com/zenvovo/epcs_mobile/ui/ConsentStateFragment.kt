/*
 * Shows a consent step where the signed-in user picks a residence location from a spinner, then
 * continues or cancels through the host activity's authPresenter. On every start the spinner is
 * rebuilt and preselected from the presenter's pending state, its saved consent data, or the first
 * map entry. The item listener keeps a key and its display value in step, and the continue button
 * hands both, with the constructor's onGranted callback, to the presenter. The view binding exists
 * only between onCreateView and onDestroyView.
 */
package com.zenvovo.epcs_mobile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import com.zenvovo.epcs_mobile.R
import com.zenvovo.epcs_mobile.databinding.FragmentConsentStateBinding
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow

class ConsentStateFragment(onGranted: (() -> Unit)) : Fragment() {
    companion object {
        const val TAG = "ConsentStateFragment"
    }

    private var _binding: FragmentConsentStateBinding? = null
    /**
     * Throws if read while no view exists, that is before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!
    private lateinit var activity: EpcsActivity

    /**
     * Lambdas that need the binding; they run once in onCreateView and the list is then cleared,
     * so a recreated view does not run them again.
     */
    private var pendingSetupOperations: MutableList<() -> Unit> = mutableListOf()

    private val onGranted = onGranted

    /**
     * A linked map keeps insertion order, so consentLocationsList and the spinner positions follow
     * this order; keys are what the presenter receives, values are what the user sees.
     */
    internal val consentLocations = linkedMapOf<String, String>(
        "AL" to "AL - Alabama",
        "AK" to "AK - Alaska",
        "AZ" to "AZ - Arizona",
        "AR" to "AR - Arkansas",
        "CA" to "CA - California",
        "CO" to "CO - Colorado",
        "CT" to "CT - Connecticut",
        "DE" to "DE - Delaware",
        "DC" to "DC - District of Columbia",
        "FL" to "FL - Florida",
        "GA" to "GA - Georgia",
        "HI" to "HI - Hawaii",
        "ID" to "ID - Idaho",
        "IL" to "IL - Illinois",
        "IN" to "IN - Indiana",
        "IA" to "IA - Iowa",
        "KS" to "KS - Kansas",
        "KY" to "KY - Kentucky",
        "LA" to "LA - Louisiana",
        "ME" to "ME - Maine",
        "MD" to "MD - Maryland",
        "MA" to "MA - Massachusetts",
        "MI" to "MI - Michigan",
        "MN" to "MN - Minnesota",
        "MS" to "MS - Mississippi",
        "MO" to "MO - Missouri",
        "MT" to "MT - Montana",
        "NE" to "NE - Nebraska",
        "NV" to "NV - Nevada",
        "NH" to "NH - New Hampshire",
        "NJ" to "NJ - New Jersey",
        "NM" to "NM - New Mexico",
        "NY" to "NY - New York",
        "NC" to "NC - North Carolina",
        "ND" to "ND - North Dakota",
        "OH" to "OH - Ohio",
        "OK" to "OK - Oklahoma",
        "OR" to "OR - Oregon",
        "PA" to "PA - Pennsylvania",
        "RI" to "RI - Rhode Island",
        "SC" to "SC - South Carolina",
        "SD" to "SD - South Dakota",
        "TN" to "TN - Tennessee",
        "TX" to "TX - Texas",
        "UT" to "UT - Utah",
        "VT" to "VT - Vermont",
        "VA" to "VA - Virginia",
        "WA" to "WA - Washington",
        "WV" to "WV - West Virginia",
        "WI" to "WI - Wisconsin",
        "WY" to "WY - Wyoming",
        "UK" to "United Kingdom",
        "EEA" to "European Economic Area",
        "CANADA" to "Canada",
        "OTHER" to "Other"
    )

    internal val consentLocationsList = consentLocations.values.toList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentConsentStateBinding.inflate(inflater, container, false)

        // Run the setup operations queued before the view was inflated
        pendingSetupOperations.forEach {
            it()
        }
        pendingSetupOperations.clear()

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // The host must be an EpcsActivity or this cast throws; because the refresh runs on every
        // start, the spinner and its listeners are rebuilt each time.
        activity = requireActivity() as EpcsActivity
        consentStateRefreshUI()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment keeps no references to a destroyed view.
        _binding = null
    }

    private fun consentStateRefreshUI() {
        activity.hideInProgressDialog()
        binding.consentStateSubtitle.text = activity.authPresenter.email

        // Setup spinner
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, consentLocationsList)
        adapter.setDropDownViewResource(R.layout.dropdown_item)
        binding.consentStateSpinner.adapter = adapter

        // Preselection falls back in order: first element of newResidenceState, then the saved
        // consentData residenceState, then the first key. With an empty list and null consentData
        // this gives "AL", whose value "AL - Alabama" sits at position 0.
        var selectedKey: String = (activity.authPresenter.newResidenceState.firstOrNull() ?: activity.authPresenter.consentData?.residenceState ?: consentLocations.keys.first())
        var selectedValue: String = consentLocations[selectedKey].toString()
        binding.consentStateSpinner.setSelection(adapter.getPosition(selectedValue))
        binding.consentStateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Callbacks that carry no item view leave the current key and value unchanged.
                if (view == null) return
                selectedValue = consentLocationsList[position]
                // Maps the position back to its key by matching the value; position 0 gives "AL -
                // Alabama" and then key "AL".
                selectedKey = consentLocations.entries.firstOrNull { it.value == selectedValue }?.key.toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        binding.consentStateContinueBtn.setOnClickListener {
            Log.i(Workflow.consent, "User tapped continue with selected Consent State: ${selectedValue}")
            // The presenter receives a two-element list, key first and display value second, along
            // with onGranted.
            activity.authPresenter.proceedConsentWithResidenceState(listOf(selectedKey, selectedValue), onGranted)
        }

        binding.consentStateCancelBtn.setOnClickListener {
            Log.i(Workflow.consent, "User cancelled Consent State")
            activity.authPresenter.cancel()
        }
    }
}
