/*
 * A preference fragment whose onCreatePreferences adds no preferences to the screen.
 */
package com.melnedex.pbdsmguiyw;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}
}
