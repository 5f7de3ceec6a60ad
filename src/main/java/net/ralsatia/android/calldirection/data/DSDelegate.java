/*
 * Records which operator code a phone number belongs to, creating or refreshing its row in the
 * number cache. setContext must be called before insertOperator runs. The shared DBHelper in
 * GlobalState is created lazily from that context's application context on first use and is then
 * reused by later calls.
 */
package net.ralsatia.android.calldirection.data;

import android.content.Context;
import android.util.Log;

import net.ralsatia.android.calldirection.Constants;
import net.ralsatia.android.calldirection.GlobalState;

public class DSDelegate
{

    public static final String TAG = "CallDir";
    
	private static Context context;
	
	/**
	 * setContext
	 * 
	 * Sets the context used for database access and toasts
	 * 
	 * @param context
	 */
	 public static void  setContext(Context context) {
		 DSDelegate.context = context;
	}

	
   public static void insertOperator(final String number, final String oper)
   {
	   Log.i(TAG, "DSDelegate.insertOperator(" + number + ", , " + oper + ")");
	   
	   Log.d(TAG, "DSDelegate.insertOperator; is dbhelper null?");

	   if (GlobalState.dbHelper == null) {
		   Log.i(TAG, "DSDelegate.insertOperator; dbhelper is null, creating dbhelper");
		   // This line sits outside the try block, so a missing context throws to the caller
		   // instead of being logged.
		   GlobalState.dbHelper = new DBHelper(context.getApplicationContext());
		   
		   Log.d(TAG, "DSDelegate.insertOperator; created dbhelper " + GlobalState.dbHelper);
	   }
	   
	   Log.d(TAG, "DSDelegate.insertOperator; dbhelper is " + GlobalState.dbHelper);
	   Log.d(TAG, "DSDelegate.insertOperator; telling dbhelper to insert or update operator " + 
	                                           oper + " for number " + number);
	   
	   DBHelper.NumberOperator op = new DBHelper.NumberOperator(0, number, oper);
	   try {
		   //try UPDATE
		   int rows = GlobalState.dbHelper.updateNumberOperatorByNumber(op);
		   Log.i(TAG, "DSDelegate.insertOperator; " + rows + " rows updated");

		   if (rows == 0) {
			   // update did not find appropriate records, therefore perform INSERT
			   Log.i(TAG, "DSDelegate.insertOperator; update didn't find rows, performing insert");
			   long rowid = GlobalState.dbHelper.insertNumberOperator(op);
			   
			   Log.d(TAG, "DSDelegate.insertOperator; new row id " + rowid);
			   GlobalState.debugToast(context, "Cache INSERT(" + number + 
					                    ", " + oper + ")", Constants.duration); 
		   } else {
			   GlobalState.debugToast(context, "Cache UPDATE(" + number + 
					                    ", " + oper + ")", Constants.duration);
		   }
	   } catch (Exception e) {
			Log.e(TAG, "DSDelegate.insertOperator; exception ", e);
	   }
    }
}
