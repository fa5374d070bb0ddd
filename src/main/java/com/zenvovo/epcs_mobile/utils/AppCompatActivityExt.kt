/*
 * Adds or replaces a fragment in an activity's container view by building one fragment
 * transaction, applying the given edit to it and committing it.
 */
package com.zenvovo.epcs_mobile.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

fun AppCompatActivity.replaceFragmentInActivity(fragment: Fragment, frameId: Int) {
    supportFragmentManager.transact {
        replace(frameId, fragment)
    }
}

fun AppCompatActivity.addFragmentToActivity(fragment: Fragment, frameId: Int, tag: String) {
    supportFragmentManager.transact {
        add(frameId, fragment, tag)
    }
}

/**
 * Runs the edit on a new transaction and then calls commit, which schedules the change rather than
 * applying it at once.
 */
private fun FragmentManager.transact(action: FragmentTransaction.() -> Unit) {
    beginTransaction().apply {
        action()
    }.commit()
}
