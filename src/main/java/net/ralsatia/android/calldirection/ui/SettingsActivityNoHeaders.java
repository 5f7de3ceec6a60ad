/*
 * Preference screen built from R.xml.preferences that keeps the cache list preference's summary
 * showing its chosen entry. The change listener is registered in onResume and removed in onPause,
 * so summaries update only while the screen is in the foreground. onResume also refreshes the
 * summary once, to pick up values changed while the screen was away. Clicking the window-position
 * entry shows a toast, and on destroy all preferences are written out through Utils.displayPrefs
 * before the activity is torn down.
 */
package net.ralsatia.android.calldirection.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import net.ralsatia.android.calldirection.R;
import net.ralsatia.android.calldirection.utils.Utils;

public class SettingsActivityNoHeaders extends AppCompatPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	// Log tag
	public static final String TAG = "CallDir.PreferenceActivity";

    public static final String PREF_CACHE_KEY = "pref_cache_key";
    public static final String PREF_WINDOW_KEY = "pref_window_key";

    ListPreference mListPref;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setSupportActionBar((Toolbar) findViewById(R.id.prefvbar));

	    addPreferencesFromResource(R.xml.preferences);
		mListPref = (ListPreference) findPreference(PREF_CACHE_KEY);
		Preference dialogPref = findPreference(PREF_WINDOW_KEY);

		Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				if (preference.getKey().equals(PREF_WINDOW_KEY)) {
					
					Toast.makeText(SettingsActivityNoHeaders.this, "Window position screen", Toast.LENGTH_SHORT).show();
										
					// Returning false leaves the click unhandled, so the preference's default
					// click handling still runs.
					return false;
				}

				return true;
			}};		
		dialogPref.setOnPreferenceClickListener(listener);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Register the OnSharedPreferenceChangeListener
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		setSummary();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		    	
    	// Display all preferences
    	Utils.displayPrefs( this );
    	
		super.onDestroy();
	}
        
	/**
	 * Handlers for Preference Change
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
    	// Changes to any other key leave the summary untouched.
    	if (PREF_CACHE_KEY.equals(key)) {
    		
        	setSummary();
		}		
	}
	
	private void setSummary() {
		
        CharSequence[] entries = mListPref.getEntries();
        String value = mListPref.getValue();
        
        // The stored value must be a numeric string that indexes the entries array, so value "2"
        // shows the third entry; a non-number or an index past the end throws.
        mListPref.setSummary(entries[Integer.valueOf(mListPref.getValue())]);    
	}
}
