package com.evverex.hire.localguide.home

import android.support.v4.app.Fragment
import android.view.View

/**
 * The support library 28 Fragment has no requireView(); this gives the same: the fragment's view,
 * or an IllegalStateException when it has none (before onCreateView or after onDestroyView).
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
