/*
 * Shows each cache option as a row with a title, a description and a radio button, and reports a
 * tapped row to the owning preference. getView stores the row's entry value as the view id and
 * makes this adapter the row's click listener. onClick passes that id to the preference's
 * setResult, so the chosen value travels through the view id.
 */
package net.ralsatia.android.calldirection.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import net.ralsatia.android.calldirection.R;
import net.ralsatia.android.calldirection.data.DescriptiveListPreference;

public class CacheArrayAdapter extends ArrayAdapter<CharSequence> implements OnClickListener {

	Context context = null;
	int 	resource;
	/**
	 * Position of the stored value; only that row gets a checked radio button, and -1 checks none.
	 */
	int  	index;
	
    DescriptiveListPreference 	preference;
	
	public CacheArrayAdapter(Context context, int resource, CharSequence[] objects, int index,
							 DescriptiveListPreference preference) {
		
		super(context, resource, objects);
		this.context        = context;
		this.resource       = resource;
		this.index          = index;
		this.preference         = preference;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CharSequence item = getItem(position);
		String[] pref_titles  = context.getResources().getStringArray(R.array.pref_cache_entries);
		String[] pref_details = context.getResources().getStringArray(R.array.pref_cache_entry_descriptions);

		View view = ((Activity)getContext()).getLayoutInflater().inflate(resource, parent,false);
		// Entry values must be integer strings, or parseInt throws.
		view.setId(Integer.parseInt(item.toString()));
		view.setOnClickListener(this);

		TextView textViewTitle  = (TextView) view.findViewById(R.id.title);
		TextView textViewDetail = (TextView) view.findViewById(R.id.description);

		textViewTitle.setText(pref_titles[position]);
		textViewDetail.setText(pref_details[position]);

		RadioButton cb = (RadioButton) view.findViewById(R.id.ckbox);
		if(position == this.index)
			cb.setChecked(true);
		// The radio button itself ignores taps, so a tap anywhere on the row reaches the row's
		// click listener.
		cb.setClickable(false);
		
		return view;
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		this.preference.setResult(id);
	}	
}
