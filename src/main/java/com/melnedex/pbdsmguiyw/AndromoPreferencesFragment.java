package com.melnedex.pbdsmguiyw;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * The body is empty, so this call adds nothing to the fragment.
	 */
	@Override
	public final void a()
	{
	}
}
