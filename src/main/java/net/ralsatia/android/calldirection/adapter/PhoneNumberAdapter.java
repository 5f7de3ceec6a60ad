/*
 * Feeds a list of phone numbers into a list widget, one row per number. Each row is a vertical
 * layout built in code, with the number's type label above the number itself. getView builds a
 * fresh row on every call instead of reusing convertView, and the item id is simply the position.
 */
package net.ralsatia.android.calldirection.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.ralsatia.android.calldirection.data.PhoneNumber;

public class PhoneNumberAdapter extends BaseAdapter {
    public static final String TAG = "CallDir";


	private final Context context;
	private final List<PhoneNumber> numbers;
	
	public PhoneNumberAdapter(Context pContext, List<PhoneNumber> pNumbers){
		context = pContext;
		numbers = pNumbers;
		// Logging each entry calls PhoneNumber.toString, which looks up the type label through
		// that number's context.
		for (int i=0; i<pNumbers.size(); i++){
			Log.d(TAG, "PhoneNumberAdapter; number[" + i + "] = " + numbers.get(i));
		}

	}
	
	@Override
	public int getCount() {
		return numbers.size();
	}

	@Override
	public Object getItem(int position) {
		return numbers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PhoneNumber number = numbers.get(position);
		return  new PhoneNumberListView(context, number);
	}
	
	/*
	 * The class that will create our view of the phone number. Basically
	 * a fancy Linear Layout.
	 */
	private final class PhoneNumberListView extends LinearLayout{
		
		private TextView mType;
		private TextView mNumber;
		
		public PhoneNumberListView(Context context, PhoneNumber number){
			
			// It's a vertical layout
			super (context);			
			this.setOrientation(LinearLayout.VERTICAL);
			
			// Margin settings
			LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The same parameters serve both text views, giving each left and right margins of 5
			// pixels, a top margin of 3 and no bottom margin.
			clp.setMargins(5, 3, 5, 0);
			
			// Create the type view	
			mType = new TextView (context);
			mType.setText(number.getStringType());
			mType.setTextSize(16);
			mType.setTextColor(Color.WHITE);
			addView(mType, clp);
			
			// Create the number view
			mNumber = new TextView (context);
			mNumber.setText(number.getNumber());
			mNumber.setTextSize(16);
			mNumber.setTextColor(Color.GRAY);
			addView(mNumber, clp);
		}
	}
}
