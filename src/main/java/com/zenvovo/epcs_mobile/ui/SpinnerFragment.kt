/*
 * Inflates a spinner layout and can reveal a cancel button that runs an action supplied by the
 * caller.
 */
package com.zenvovo.epcs_mobile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zenvovo.epcs_mobile.databinding.FragmentSpinnerBinding

internal class SpinnerFragment: Fragment() {
    /**
     * Assigned in onCreateView and never cleared afterwards.
     */
    private lateinit var binding: FragmentSpinnerBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSpinnerBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Must be called after onCreateView; earlier access to binding throws
     * UninitializedPropertyAccessException.
     */
    internal fun showCancelButton(onPressed: () -> Unit) {
        binding.apply {
            cancelBtn.visibility = View.VISIBLE
            cancelBtn.setOnClickListener { onPressed() }
        }
    }
}
