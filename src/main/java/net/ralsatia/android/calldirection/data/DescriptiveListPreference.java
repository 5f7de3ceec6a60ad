/*
 * Replaces the standard list dialog of a list preference with rows from CacheArrayAdapter that
 * show a title and a description. A tapped row calls setResult, which stores the value and closes
 * the dialog.
 */
package net.ralsatia.android.calldirection.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

import net.ralsatia.android.calldirection.R;
import net.ralsatia.android.calldirection.adapter.CacheArrayAdapter;

public class DescriptiveListPreference extends ListPreference {

    public static final String TAG = "CallDirection.DescriptiveListPreference";
    
	public DescriptiveListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
				 
		// A missing stored value defaults to "1"; a value not among the entry values gives -1, so
		// no row is checked.
		int index = this.findIndexOfValue((this.getSharedPreferences()
		.getString(this.getKey(), "1")));
		
		CacheArrayAdapter adapter = new CacheArrayAdapter(this.getContext(),
		R.layout.descriptive_list_preference, this.getEntryValues(), index, this);

		builder.setAdapter(adapter, this);

		super.onPrepareDialogBuilder(builder);

	}

	public void setResult(int value) {

		/*
		 * Doesn't dismiss the dialog, thus do it ourselves
		 */
		if (callChangeListener(""+value)) {
			setValue("" + value);
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putString(getKey(), "" + value);
			editor.commit();
		}

		getDialog().dismiss();
	}

}
