/*
 * Holds a phone number with its contact type and turns the type into a label from string
 * resources, using the stored context.
 */
package net.ralsatia.android.calldirection.data;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import net.ralsatia.android.calldirection.R;

public class PhoneNumber {

    public static final String TAG = "CallDir";
    
	private Context context;
	
	private int    type;
	private String number;
		
	public PhoneNumber(Context pContext, int pType, String pNumber){
		context = pContext;
		type    = pType;
		number  = pNumber;
	}
	
	public int getType(){
		return type;
	}
	
	public String getStringType(){
		Log.d(TAG, "PhoneNumber.getStringType; context is " + context);
		// Home, mobile and work types get their own labels; any other type value falls back to the
		// default label.
		switch (type){
			case CommonDataKinds.Phone.TYPE_HOME:
				String s = context.getResources().getString(R.string.number_type_home);
				return ((s != null) ? s : "home");
			case CommonDataKinds.Phone.TYPE_MOBILE:
				s = context.getResources().getString(R.string.number_type_mobile);
				return ((s != null) ? s : "mobile");
			case CommonDataKinds.Phone.TYPE_WORK:
				s = context.getResources().getString(R.string.number_type_work);
				return ((s != null) ? s : "work");
			default:
				s = context.getResources().getString(R.string.number_type_default);
				return ((s != null) ? s : "other");
		}
	}
	
	public String getNumber(){
		return number;
	}
	
	public void setNumber(String number){
		this.number = number;
	}
	
	@Override
	public String toString(){
		// toString reads resources through getStringType, so the context passed in must not be
		// null, even when the object is only logged.
		return getStringType() +": " + number;
	}
}
